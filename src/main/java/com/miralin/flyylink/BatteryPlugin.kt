package com.miralin.flyylink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.miralin.flyylink.protocol.BatteryStatus
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin

/**
 * The phone's battery for desktops: the answer to a request, the first report to a device that
 * pairs, and a push to every paired device whenever charge, charging or low changes.
 */
object BatteryPlugin : Plugin {

    override val incoming = setOf("kdeconnect.battery.request")

    private val batteryChanged = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

    /**
     * Set by start(). Packets that arrive before start() are ignored.
     */
    private var context: Context? = null

    /**
     * The status last seen. The system repeats the battery broadcast for voltage and temperature
     * too, and only a change in what [BatteryStatus] carries is worth a push.
     */
    private var last: BatteryStatus? = null

    /** Runs on the main thread; DeviceStore sends from its own. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = status(intent) ?: return
            if (changed(status)) DeviceStore.sendToPaired(status.toPacket())
        }
    }

    /**
     * Keeps the application context and follows the battery from now on. The receiver lives as
     * long as that context, so it is registered once per context and never removed.
     */
    @Synchronized
    fun start(context: Context) {
        val app = context.applicationContext
        if (this.context === app) return
        this.context = app
        // Registering hands back the sticky broadcast: the state as it stands, which is no change.
        last = status(app.registerReceiver(receiver, batteryChanged))
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        val context = this.context ?: return
        report(context, device)
    }

    override fun onPaired(device: Device) {
        val context = this.context ?: return
        report(context, device)
    }

    /** Reading the sticky broadcast is one quick call; the send leaves this thread. */
    private fun report(context: Context, device: Device) {
        status(context.registerReceiver(null, batteryChanged))
            ?.let { DeviceStore.send(device, it.toPacket()) }
    }

    @Synchronized
    private fun changed(status: BatteryStatus): Boolean = (status != last).also { last = status }

    /** Null when there is no battery broadcast yet or it carries no level. */
    private fun status(intent: Intent?): BatteryStatus? {
        intent ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return null
        // Plugged in counts as charging, so a full battery on the charger still reads as charging.
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        val charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ==
            BatteryManager.BATTERY_STATUS_CHARGING
        return BatteryStatus.of(level * 100 / scale, plugged || charging)
    }
}
