package com.miralin.flyylink

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.miralin.flyylink.protocol.CallAudio
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Call audio over Bluetooth: a computer names itself by its Bluetooth address and asks whether the
 * phone can carry calls to it, or asks the phone to bond with it.
 */
object CallAudioPlugin : Plugin {

    override val incoming = setOf("flyylink.callaudio.request")

    /** Bluetooth lookups block (the headset profile binds), so they run here, one at a time. */
    private val worker = Executors.newSingleThreadExecutor()

    /** How long to wait for the headset profile to bind before calling the device unconnected. */
    private const val PROFILE_WAIT_MS = 2000L

    /**
     * Set by start(). Packets that arrive before start() are ignored.
     */
    private var context: Context? = null

    fun start(context: Context) {
        this.context = context.applicationContext
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        val context = this.context ?: return
        val request = CallAudio.request(packet) ?: return
        worker.execute {
            runCatching {
                if (request.action == CallAudio.Action.PAIR) pair(context, request.address)
                DeviceStore.send(device, CallAudio.status(status(context, request.address)))
            }
        }
    }

    /**
     * Before Android 12 the Bluetooth permission is granted at install; from 12 on it is asked
     * for, and a desktop is told when it is missing rather than left without an answer.
     */
    private fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    private fun adapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter

    /** Starts bonding unless the device is bonded or bonding already. */
    private fun pair(context: Context, address: String) {
        if (!allowed(context)) return
        val device = adapter(context)?.getRemoteDevice(address) ?: return
        if (device.bondState == BluetoothDevice.BOND_NONE) device.createBond()
    }

    /** Without the permission or an adapter only the switch and the grant can be told. */
    private fun status(context: Context, address: String): CallAudio.Status {
        val adapter = adapter(context)
        val on = adapter?.isEnabled == true
        val allowed = allowed(context)
        if (adapter == null || !allowed) return CallAudio.Status(on, allowed, false, false)
        val device = adapter.getRemoteDevice(address)
        val paired = device.bondState == BluetoothDevice.BOND_BONDED
        return CallAudio.Status(
            bluetoothOn = on,
            allowed = true,
            paired = paired,
            connected = paired && connected(context, adapter, device),
            name = device.name,
        )
    }

    /**
     * Whether [device] is connected as a headset, the role a computer takes to carry call audio.
     * The profile binds asynchronously and answers on the main thread, so this waits for it.
     */
    private fun connected(context: Context, adapter: BluetoothAdapter, device: BluetoothDevice): Boolean {
        val bound = ArrayBlockingQueue<BluetoothProfile>(1)
        val listener = object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                bound.offer(proxy)
            }

            override fun onServiceDisconnected(profile: Int) = Unit
        }
        if (!adapter.getProfileProxy(context, listener, BluetoothProfile.HEADSET)) return false
        val headset = bound.poll(PROFILE_WAIT_MS, TimeUnit.MILLISECONDS) ?: return false
        return try {
            headset.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED
        } finally {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset)
        }
    }
}
