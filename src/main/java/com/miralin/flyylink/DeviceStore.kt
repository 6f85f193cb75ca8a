package com.miralin.flyylink

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.DeviceCertificate
import com.miralin.flyylink.protocol.DeviceFocus
import com.miralin.flyylink.protocol.DeviceIdentity
import com.miralin.flyylink.protocol.DeviceLink
import com.miralin.flyylink.protocol.DeviceType
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PairState
import com.miralin.flyylink.protocol.PluginRouter
import com.miralin.flyylink.protocol.TrustStore
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide registry of connected devices and the observable [states] derived from them.
 */
object DeviceStore {

    private const val PREFS = "flyylink"
    private const val TRUST_PREFS = "flyylink_trusted"
    private const val KEY_ID = "device_id"
    private const val KEY_FOCUS = "focused_device"
    private const val KEY_SWITCHER = "switcher_style"
    private const val TAG = "FlyyLinkLink"

    /** Connected devices, keyed by device id. All access is `synchronized` on the store. */
    private val devices = LinkedHashMap<String, Device>()

    /** Packet dispatch to every feature plugin. */
    private val plugins = PluginRouter(
        listOf(
            NotificationPlugin, BatteryPlugin, FindMyPhonePlugin, ClipboardPlugin,
            SharePlugin, MediaPlugin, SmsPlugin, CallPlugin, CallAudioPlugin,
            LocationPlugin, PhotosPlugin, ScreenPlugin, FlyyDropPlugin,
        )
    )

    /** Outbound sends run one at a time, off the caller's thread. */
    private val sender = Executors.newSingleThreadExecutor()

    private val _states = MutableStateFlow<List<DeviceState>>(emptyList())
    val states: StateFlow<List<DeviceState>> = _states.asStateFlow()

    private val _pairRequest = MutableStateFlow<DeviceState?>(null)
    val pairRequest: StateFlow<DeviceState?> = _pairRequest.asStateFlow()

    /** The device the control UI is focused on. */
    private val _focusId = MutableStateFlow<String?>(null)
    val focusId: StateFlow<String?> = _focusId.asStateFlow()

    /** How the control UI switches between devices. User choice. */
    private val _switcherStyle = MutableStateFlow(SwitcherStyle.CAROUSEL)
    val switcherStyle: StateFlow<SwitcherStyle> = _switcherStyle.asStateFlow()

    /**
     * Restores the persisted focus and switcher style.
     */
    fun restorePreferences(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stays null when no focus was ever saved.
        _focusId.value = prefs.getString(KEY_FOCUS, null)
        // A missing or unrecognised stored name falls back to CAROUSEL.
        _switcherStyle.value = SwitcherStyle.entries
            .firstOrNull { it.name == prefs.getString(KEY_SWITCHER, null) }
            ?: SwitcherStyle.CAROUSEL
    }

    fun useSwitcher(context: Context, style: SwitcherStyle) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SWITCHER, style.name).apply()
        _switcherStyle.value = style
    }

    /**
     * Focuses a device and persists the choice.
     */
    fun focus(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_FOCUS, id).apply()
        _focusId.value = id
    }

    /** The single device the UI routes to, picked among the paired devices. */
    fun focused(states: List<DeviceState>, focusId: String?): DeviceState? =
        DeviceFocus(focusId).pick(states.filter { it.pairState == PairState.PAIRED }, DeviceState::id, DeviceState::name)

    /** A stable identity for this device, persisted across launches. */
    fun identity(context: Context): DeviceIdentity {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // On first launch a new id is generated and saved; apply() writes asynchronously, but
        // later reads in this process already see it.
        val id = prefs.getString(KEY_ID, null) ?: DeviceIdentity.newDeviceId().also {
            prefs.edit().putString(KEY_ID, it).apply()
        }
        return DeviceIdentity(
            deviceId = id,
            deviceName = DeviceIdentity.sanitizeName(Build.MODEL ?: "Android"),
            deviceType = DeviceType.PHONE,
        )
    }

    /**
     * The device's certificate — reused from the app's files while it matches this device's id,
     * otherwise generated and stored anew.
     */
    fun certificate(context: Context): DeviceCertificate {
        val certFile = File(context.filesDir, "device.crt")
        val keyFile = File(context.filesDir, "device.key")
        val deviceId = identity(context).deviceId
        if (certFile.exists() && keyFile.exists()) {
            // Unreadable or corrupt files give null here and fall through to regeneration, as does
            // a certificate issued for a different device id.
            runCatching { DeviceCertificate.load(certFile.readBytes(), keyFile.readBytes()) }
                .getOrNull()
                ?.takeIf { it.deviceId == deviceId }
                ?.let { return it }
        }
        // Both files are overwritten, so a new device id always replaces the old pair on disk.
        val fresh = DeviceCertificate.generate(deviceId)
        certFile.writeBytes(fresh.encodedCertificate)
        keyFile.writeBytes(fresh.encodedPrivateKey)
        return fresh
    }

    /** Trusted certificates, persisted in shared preferences. */
    fun trustStore(context: Context): TrustStore = PreferencesTrustStore(context.applicationContext)

    private class PreferencesTrustStore(context: Context) : TrustStore {
        private val prefs = context.getSharedPreferences(TRUST_PREFS, Context.MODE_PRIVATE)

        // Returns null for a device that was never trusted or has been forgotten.
        override fun certificate(deviceId: String): ByteArray? =
            prefs.getString(deviceId, null)?.let { Base64.decode(it, Base64.NO_WRAP) }

        override fun trust(deviceId: String, encodedCertificate: ByteArray) =
            prefs.edit().putString(deviceId, Base64.encodeToString(encodedCertificate, Base64.NO_WRAP)).apply()

        override fun forget(deviceId: String) {
            prefs.edit().remove(deviceId).apply()
        }
    }

    /** Sends a packet on a [Device]'s channel, off the caller's thread. */
    fun send(device: Device, packet: NetworkPacket) {
        // The single thread keeps sends in submission order; a failed send is swallowed and does
        // not stop later ones.
        sender.execute { runCatching { device.send(packet) } }
    }

    /** Sends a packet that carries a payload from a byte array. If the payload is not offered, the packet is sent without it. */
    fun sendWithPayload(
        device: Device,
        packet: NetworkPacket,
        payload: ByteArray,
        onDone: (Throwable?) -> Unit = {},
    ) = offer(device, packet, payload.size.toLong(), { ByteArrayInputStream(payload) }) { error ->
        if (error is PayloadNotOffered) runCatching { device.send(packet) }
        // On PayloadNotOffered the packet has already gone out without its payload by this point,
        // yet onDone still receives the error.
        onDone(error)
    }

    /**
     * Sends a packet that carries a payload, streamed rather than buffered.
     *
     * Runs on [sender], so callers never block on the payload. [onDone] is given
     * [PayloadNotOffered] if the device did not offer the payload.
     */
    fun offer(
        device: Device,
        packet: NetworkPacket,
        size: Long,
        open: () -> InputStream,
        onDone: (Throwable?) -> Unit = {},
    ) {
        sender.execute {
            // A thrown exception counts the same as a false return: both end in onDone receiving
            // PayloadNotOffered.
            val offered = runCatching { device.sendWithPayload(packet, size, open, onDone) }
                .getOrDefault(false)
            // The payload was not offered; report it.
            if (!offered) onDone(PayloadNotOffered())
        }
    }

    /** Raised when a payload could not be offered. */
    class PayloadNotOffered : IOException("payload not offered")

    /** Every connected device that has completed pairing. */
    fun pairedDevices(): List<Device> = synchronized(this) { devices.values.filter { it.isPaired } }

    /** Sends a packet to every paired device. */
    fun sendToPaired(packet: NetworkPacket) = pairedDevices().forEach { send(it, packet) }

    fun add(device: Device, ownDeviceId: String) {
        synchronized(this) {
            devices[device.id]?.let { existing ->
                // Both sides connected at once: keep the same link on both devices.
                if (DeviceLink.keepsExisting(existing.link, device.link, ownDeviceId)) {
                    device.link.close("both sides connected at once; kept the other link")
                    // Returns without storing, starting or publishing the new device; the existing
                    // one stays in place untouched.
                    return
                }
                // The older link is closed before being overwritten, so one id never has two open
                // links in the map.
                existing.link?.close("replaced by a newer link")
            }
            devices[device.id] = device
            Log.i(TAG, "Connected to ${device.name} (${if (device.link.isOutgoing) "we" else "they"} connected)")
            device.listener = listener
            device.start()
            // A device that arrives already paired is announced to plugins here; one that pairs
            // later is announced from onPairStateChanged.
            if (device.isPaired) plugins.onPaired(device)
            publish()
        }
    }

    fun remove(device: Device) = synchronized(this) {
        Log.i(TAG, "Disconnected from ${device.name}: ${device.link.closeReason}")
        // Evicts only if the map still holds this exact instance, so the disconnect of a link that
        // add() already replaced cannot remove the newer device under the same id.
        if (devices[device.id] === device) devices.remove(device.id)
        if (_pairRequest.value?.id == device.id) _pairRequest.value = null
        publish()
    }

    fun find(id: String): Device? = synchronized(this) { devices[id] }

    /**
     * Ticks every connected device.
     */
    fun tickAll() = synchronized(this) { devices.values.forEach { it.tick() } }

    /** Tears every device down. */
    fun clear() = synchronized(this) {
        // Iterates over a copy, so the map can change while links are being closed.
        devices.values.toList().forEach { it.link.close() }
        devices.clear()
        _pairRequest.value = null
        publish()
    }

    val listener = object : Device.Listener {
        override fun onPairRequest(device: Device, code: String) {
            _pairRequest.value = device.toState()
            publish()
        }

        override fun onPairStateChanged(device: Device, state: PairState) {
            // Any move away from REQUESTED_BY_PEER for the device being asked about dismisses the
            // pending request.
            if (state != PairState.REQUESTED_BY_PEER && _pairRequest.value?.id == device.id) {
                _pairRequest.value = null
            }
            if (state == PairState.PAIRED) plugins.onPaired(device)
            publish()
        }

        override fun onPacket(device: Device, packet: NetworkPacket) {
            plugins.dispatch(device, packet)
        }

        override fun onDisconnected(device: Device) = remove(device)
    }

    /**
     * Locks the same monitor as synchronized(this), so a snapshot is never taken while another
     * thread is changing the map.
     */
    @Synchronized
    private fun publish() {
        // Order follows insertion order of the map, so devices keep their connection order in the
        // UI.
        _states.value = devices.values.map { it.toState() }
    }

    private fun Device.toState() = DeviceState(
        id = id,
        name = name,
        type = link.identity.deviceType,
        address = link.address.hostAddress.orEmpty(),
        pairState = pairState,
        code = if (pairState == PairState.REQUESTED || pairState == PairState.REQUESTED_BY_PEER) verificationCode else null,
        canFlyyDrop = link.identity.incomingCapabilities.contains("flyylink.flyydrop.request"),
        canPair = canPair,
    )
}
