/*
 * Answers a find-my-phone request by looping a ringtone on the alarm stream at maximum volume and
 * posting a notification whose tap, dismissal and action all broadcast to StopRingingReceiver.
 * start() must run first to store a Context; until then packets are ignored. The player and the
 * volume saved before raising it are shared state, guarded by @Synchronized on ring() and stop(),
 * so a request while already ringing does nothing. stop() tears down the player, puts the alarm
 * volume back and cancels the notification.
 */
package com.miralin.flyylink

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin

/**
 * A desktop asking for this phone means "make it noise": ring the device
 * at full alarm volume until you tell it to stop (notification action or
 * dismissing the notification).
 */
object FindMyPhonePlugin : Plugin {

    /**
     * onPacket does not inspect the packet type, so every packet delivered here rings.
     */
    override val incoming = setOf("kdeconnect.findmyphone.request")

    private const val NOTIFICATION_ID = 2
    /**
     * On API 26 and later a notification only shows if a channel with this ID has been created.
     */
    const val CHANNEL_ID = "find"

    /**
     * Only the application context is kept, so this singleton holds no shorter-lived component.
     */
    private var context: Context? = null
    private var player: MediaPlayer? = null
    /**
     * Alarm volume from before the first ring; null when there is nothing to restore.
     */
    private var savedVolume: Int? = null

    fun start(context: Context) {
        this.context = context.applicationContext
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        val context = this.context ?: return
        ring(context, device.name)
    }

    @Synchronized
    private fun ring(context: Context, from: String) {
        if (player != null) return              // already ringing
        val audio = context.getSystemService(AudioManager::class.java)

        // stop() restores this level; a repeat after failed playback keeps the one saved first.
        savedVolume = savedVolume ?: audio.getStreamVolume(AudioManager.STREAM_ALARM)
        // Flag 0 changes the volume without showing the volume panel or playing a sound.
        audio.setStreamVolume(
            AudioManager.STREAM_ALARM,
            audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            0,
        )

        // Prefers the user's chosen ringtone and falls back to the default alarm sound.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // If playback fails, the player is released and stays null, but the notification is still
        // posted. stop() still restores the volume.
        var created: MediaPlayer? = null
        // prepare() is synchronous, so start() runs only once the source is ready; any exception
        // in the chain leaves player null.
        player = runCatching {
            MediaPlayer().also { created = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                )
                setDataSource(context, uri)
                isLooping = true
                prepare()
                start()
            }
        }.onFailure { created?.release() }.getOrNull()

        // Reusing NOTIFICATION_ID replaces any earlier find-my-phone notification instead of
        // stacking a second one.
        context.getSystemService(NotificationManager::class.java).notify(
            NOTIFICATION_ID,
            notification(context, from),
        )
    }

    @Synchronized
    fun stop(context: Context) {
        // Errors from stop() or release() are swallowed so the volume restore and notification
        // cancel below still run.
        player?.runCatching { stop(); release() }
        player = null

        savedVolume?.let {
            context.getSystemService(AudioManager::class.java)
                .setStreamVolume(AudioManager.STREAM_ALARM, it, 0)
        }
        savedVolume = null
        context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
    }

    private fun notification(context: Context, from: String): Notification {
        // A single immutable broadcast with request code 0 serves as content, delete and action
        // intent alike.
        val stop = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, StopRingingReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(context, CHANNEL_ID)
            .setContentTitle(context.getString(R.string.find_title))
            .setContentText(context.getString(R.string.find_text, from))
            .setSmallIcon(R.drawable.lucide_bell_ring)
            .setContentIntent(stop)
            .setDeleteIntent(stop)
            .addAction(
                Notification.Action.Builder(null,
                    context.getString(R.string.find_stop), stop).build()
            )
            .setCategory(Notification.CATEGORY_ALARM)
            .build()
    }

    /**
     * Runs stop() with the broadcast's context for any of the three notification triggers.
     */
    class StopRingingReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stop(context)
    }
}
