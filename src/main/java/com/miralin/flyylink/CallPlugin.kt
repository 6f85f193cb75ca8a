package com.miralin.flyylink

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.telecom.TelecomManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.miralin.flyylink.protocol.Call
import com.miralin.flyylink.protocol.CallEvent
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin

/**
 * Calls: every paired device hears when the phone rings, when a call is taken or placed, missed
 * or over, and a desktop's request answers, declines, hangs up, mutes or dials.
 */
object CallPlugin : Plugin {

    override val incoming = setOf("flyylink.call.request")

    /** Call-state changes and requests run here, one at a time and in order. */
    private val worker = HandlerThread("flyylink-call").also { it.start() }
    private val handler = Handler(worker.looper)

    /**
     * Set by start(). Packets that arrive before start() are ignored.
     */
    private var context: Context? = null

    /**
     * Kept here because the telephony service holds its listeners weakly; null until start() runs
     * with the phone-state grant.
     */
    private var follower: Follower? = null

    /**
     * Keeps the application context and, with the phone-state grant, follows the call state from
     * now on. Without the grant a later start() tries again. Call it on a thread with a looper
     * (the service's main thread): the telephony callbacks arrive there.
     */
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        this.context = app
        if (follower?.context === app || !granted(app, Manifest.permission.READ_PHONE_STATE)) return
        val telephony = app.getSystemService(TelephonyManager::class.java) ?: return
        follower = runCatching {
            Follower(app).also {
                @Suppress("DEPRECATION")
                telephony.listen(it, PhoneStateListener.LISTEN_CALL_STATE)
            }
        }.getOrNull()
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        val context = this.context ?: return
        val request = Call.request(packet) ?: return
        // Each action needs its own grant; the microphone's is granted at install.
        val permission = when (request.action) {
            Call.Action.ANSWER, Call.Action.DECLINE, Call.Action.HANG_UP ->
                Manifest.permission.ANSWER_PHONE_CALLS
            Call.Action.DIAL -> Manifest.permission.CALL_PHONE
            Call.Action.MUTE, Call.Action.UNMUTE -> null
        }
        if (permission != null && !granted(context, permission)) return
        handler.post { runCatching { act(context, request) } }
    }

    @Suppress("DEPRECATION")
    private fun act(context: Context, request: Call.Request) {
        val telecom = context.getSystemService(TelecomManager::class.java)
        when (request.action) {
            Call.Action.ANSWER -> telecom.acceptRingingCall()
            // Before Android 9 there is no call for an app to end a call.
            Call.Action.DECLINE, Call.Action.HANG_UP ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) telecom.endCall()
            Call.Action.MUTE, Call.Action.UNMUTE ->
                context.getSystemService(AudioManager::class.java).isMicrophoneMute =
                    request.action == Call.Action.MUTE
            Call.Action.DIAL -> telecom.placeCall(Uri.fromParts("tel", request.number, null), Bundle())
        }
    }

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * One registration's view of the call state. [state] and [number] are touched only on
     * [worker]; a fresh registration starts from idle.
     */
    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private class Follower(val context: Context) : PhoneStateListener() {
        private var state = TelephonyManager.CALL_STATE_IDLE

        /** The call's number, kept from ringing: later states do not carry it. */
        private var number = ""

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            handler.post { changed(state, phoneNumber.orEmpty()) }
        }

        private fun changed(state: Int, phoneNumber: String) {
            val previous = this.state
            // The first callback repeats the state as it stands; a repeat is no change.
            if (state == previous) return
            this.state = state
            // The number is empty without the call-log grant and for calls placed here.
            if (phoneNumber.isNotEmpty()) number = phoneNumber
            when (state) {
                TelephonyManager.CALL_STATE_RINGING -> tell(CallEvent.RINGING)
                TelephonyManager.CALL_STATE_OFFHOOK -> tell(CallEvent.TALKING)
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Straight from ringing to idle: nobody took the call.
                    if (previous == TelephonyManager.CALL_STATE_RINGING) tell(CallEvent.MISSED)
                    DeviceStore.sendToPaired(Call.ended(number))
                    number = ""
                }
            }
        }

        private fun tell(event: CallEvent) = DeviceStore.sendToPaired(
            Call.event(
                event,
                number,
                Contacts.name(context, number),
                Contacts.photoBase64(context, number),
            )
        )
    }
}
