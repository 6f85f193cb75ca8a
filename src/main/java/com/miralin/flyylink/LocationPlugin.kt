package com.miralin.flyylink

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PhoneLocation
import com.miralin.flyylink.protocol.Plugin
import java.util.concurrent.Executors

/**
 * Answers a desktop's request for the phone's location with one fix. No location grant or no fix
 * at all: no answer.
 */
object LocationPlugin : Plugin {

    override val incoming = setOf("flyylink.location.request")

    /** Looks up fixes and receives them, off the thread that delivered the request. */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Set by start(). Packets that arrive before start() are ignored.
     */
    private var context: Context? = null

    fun start(context: Context) {
        this.context = context.applicationContext
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        val context = this.context ?: return
        // Either grant will do: a coarse fix is still a location.
        val granted = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ).any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return

        worker.execute {
            locate(context) { fix ->
                DeviceStore.send(
                    device,
                    PhoneLocation(fix.latitude, fix.longitude, fix.accuracy.toDouble(), fix.time)
                        .toPacket(),
                )
            }
        }
    }

    /**
     * Calls [answer] with one current fix from the first enabled provider, or with its last known
     * fix when the SDK has no current-fix call or that call finds none. A grant revoked meanwhile
     * throws SecurityException, which ends in no answer too.
     */
    private fun locate(context: Context, answer: (Location) -> Unit) {
        val manager = context.getSystemService(LocationManager::class.java) ?: return
        // The fused provider (Android 12 on) blends the others; then satellites, then the network.
        // None enabled means location is off, and there is nothing to ask.
        val provider = listOfNotNull(
            LocationManager.FUSED_PROVIDER.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S },
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
        ).firstOrNull { manager.isProviderEnabled(it) } ?: return
        val lastKnown = { runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                manager.getCurrentLocation(provider, null, worker) { fix ->
                    (fix ?: lastKnown())?.let(answer)
                }
            } else {
                lastKnown()?.let(answer)
            }
        }
    }
}
