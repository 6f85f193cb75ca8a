/*
 * Runs a Bluetooth LE GATT server that lets trusted nearby devices ask for this device's IPv4
 * addresses and server port. After start opens the server and advertises the service, a peer
 * writes a request to the request characteristic. The callback parses it and hands it to a single
 * worker thread. The worker checks the sender against the trust store, seals an answer to the
 * sender's public key and stores it under the peer's Bluetooth address. It then sends a one-byte
 * notification, and the peer reads the sealed bytes from the answer characteristic. stop tears all
 * of this down and drops stored answers.
 */
package com.miralin.flyylink

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import com.miralin.flyylink.protocol.DeviceCertificate
import com.miralin.flyylink.protocol.Nearby
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** BLE GATT beacon that answers requests from trusted devices with this device's addresses and port. */
class NearbyBeacon(
    private val context: Context,
    private val port: () -> Int?
) {
    private val bluetooth = context.getSystemService(BluetoothManager::class.java)
    /**
     * Answers are built on this one thread, off the GATT callback thread, so trust-store and
     * network lookups run one request at a time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Holds the latest sealed answer per peer Bluetooth address. The GATT callbacks and the worker
     * both touch it, and a new request from the same peer overwrites the old entry.
     */
    private val answers = ConcurrentHashMap<String, ByteArray>()
    private val serviceId = UUID.fromString(Nearby.SERVICE)
    private val requestId = UUID.fromString(Nearby.REQUEST)
    private val answerId = UUID.fromString(Nearby.ANSWER)
    private val notifyConfigId = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Null means the beacon is not running; start relies on this to avoid opening a second server.
     */
    private var server: BluetoothGattServer? = null

    private val advertising = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "Bluetooth advertising failed: $errorCode")
        }
    }

    private val callback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // Only writes to the request characteristic that carry a value are accepted. Any other
            // write is answered with GATT_FAILURE when a response is expected.
            val accepted = characteristic.uuid == this@NearbyBeacon.requestId && value != null
            if (responseNeeded) {
                server?.sendResponse(
                    device,
                    requestId,
                    if (accepted) BluetoothGatt.GATT_SUCCESS
                    else BluetoothGatt.GATT_FAILURE,
                    offset,
                    null
                )
            }
            if (accepted) {
                // A request that fromBytes cannot parse is dropped without any reply beyond the
                // write response.
                Nearby.Request.fromBytes(value!!)?.let { request ->
                    worker.execute { answer(device, request) }
                }
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            // A peer with no stored answer, whether untrusted or not yet answered, reads an empty
            // value. This handler serves the same bytes whichever characteristic is read.
            val bytes = answers[device.address] ?: ByteArray(0)
            // Supports long reads by offset: for a 300-byte answer, a read at offset 250 returns
            // the last 50 bytes, and any offset of 300 or more returns an empty array.
            val part = if (offset >= bytes.size) ByteArray(0)
            else bytes.copyOfRange(offset, bytes.size)
            server?.sendResponse(
                device,
                requestId,
                BluetoothGatt.GATT_SUCCESS,
                offset,
                part
            )
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // Descriptor writes, such as a subscription to the answer characteristic, are
            // acknowledged but their value is not kept; notifyReady notifies regardless.
            if (responseNeeded) {
                server?.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    null
                )
            }
        }
    }

    fun start() {
        // Does nothing when permissions are missing, the beacon is already running, or Bluetooth
        // is off, so the caller must call start again once conditions change.
        if (!hasPermission(context) || server != null) return
        val btManager = bluetooth ?: return
        val adapter = btManager.adapter ?: return
        if (!adapter.isEnabled) return

        val service = BluetoothGattService(
            serviceId,
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )
        service.addCharacteristic(BluetoothGattCharacteristic(
            requestId,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        ))
        // The answer characteristic can be read and notified, and carries a descriptor that
        // clients write to subscribe.
        service.addCharacteristic(BluetoothGattCharacteristic(
            answerId,
            BluetoothGattCharacteristic.PROPERTY_READ or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        ).apply {
            addDescriptor(BluetoothGattDescriptor(
                notifyConfigId,
                BluetoothGattDescriptor.PERMISSION_READ or
                    BluetoothGattDescriptor.PERMISSION_WRITE
            ))
        })
        // Throwing or returning null here both leave server null, so start returns before any
        // advertising begins.
        server = runCatching {
            btManager.openGattServer(context, callback)?.also { it.addService(service) }
        }.getOrNull()
        if (server == null) return

        // Advertising must be connectable so peers can open a GATT connection, and it carries the
        // service UUID so scanners can filter for it.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build()
        val data = AdvertiseData.Builder()
            .addServiceUuid(ParcelUuid(serviceId))
            .build()
        // Advertising failures are only logged through onStartFailure or swallowed here, and the
        // GATT server stays open either way.
        runCatching {
            adapter.bluetoothLeAdvertiser?.startAdvertising(
                settings,
                data,
                advertising
            )
        }
    }

    fun stop() {
        // Each teardown step has its own runCatching, so the server is still closed if
        // stopAdvertising throws.
        runCatching {
            bluetooth?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertising)
        }
        runCatching { server?.close() }
        server = null
        answers.clear()
    }

    private fun answer(device: BluetoothDevice, request: Nearby.Request) {
        // The sender's stored certificate must exist and parse. Otherwise nothing is stored and no
        // notification goes out, so the peer reads an empty value.
        val sender = DeviceStore.trustStore(context).certificate(request.deviceId)
            ?.let { runCatching { DeviceCertificate.parse(it).publicKey }.getOrNull() }
            ?: return
        val serverPort = port() ?: return
        val identity = DeviceStore.identity(context)
        // The hotspot is only requested here; the answer is built at once, so its addresses
        // reflect the interfaces that are up right now.
        if (request.want == Nearby.Want.HOTSPOT && !Hotspot.isOn(context)) {
            Hotspot.ask(context)
        }
        answers[device.address] = Nearby.seal(
            Nearby.Answer(
                deviceId = identity.deviceId,
                addresses = addresses(),
                port = serverPort
            ),
            sender
        )
        notifyReady(device)
    }

    private fun notifyReady(device: BluetoothDevice) {
        val characteristic = server
            ?.getService(serviceId)
            ?.getCharacteristic(answerId)
            ?: return
        // The notification carries a single marker byte only; the peer must read the answer
        // characteristic to get the sealed payload.
        val payload = byteArrayOf(1)
        // From API 33 the value is passed directly; older versions set it on the characteristic
        // first. The false argument sends a notification rather than an indication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            server?.notifyCharacteristicChanged(device, characteristic, false, payload)
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = payload
            @Suppress("DEPRECATION")
            server?.notifyCharacteristicChanged(device, characteristic, false)
        }
    }

    /**
     * Collects IPv4 addresses of up, non-loopback interfaces and keeps the first four in
     * enumeration order. Any exception yields an empty list, and the answer is still sent with it.
     */
    private fun addresses(): List<String> = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { networkInterface -> Collections.list(networkInterface.inetAddresses) }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .take(4)
    }.getOrDefault(emptyList())

    companion object {
        private const val TAG = "FlyyLinkNearby"
        // Below Android 12 this list is empty, so hasPermission returns true, because all on an
        // empty array is true.
        val permissions: Array<String> =
            buildList {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    add(android.Manifest.permission.BLUETOOTH_ADVERTISE)
                    add(android.Manifest.permission.BLUETOOTH_CONNECT)
                }
            }.toTypedArray()

        fun hasPermission(context: Context): Boolean =
            permissions.all {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
    }
}
