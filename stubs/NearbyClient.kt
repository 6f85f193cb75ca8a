package com.miralin.flyylink

import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.content.Context
import com.miralin.flyylink.protocol.Nearby
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothManager

/**
 * STAND-IN for a nearby desktop's Bluetooth LE client, which Robolectric lacks: there the GATT
 * server that the app opens is reached by nothing. This keeps the server BluetoothManager opened
 * and, in [ask], does what the desktop's radio does with the beacon: it writes a request to the
 * request characteristic, then reads the answer characteristic until a new answer is there. What
 * the beacon answers is NearbyBeacon's own work.
 */
@Implements(BluetoothManager::class)
class NearbyClient : ShadowBluetoothManager() {
    @Implementation
    override fun openGattServer(context: Context, callback: BluetoothGattServerCallback, transport: Int): BluetoothGattServer? =
        super.openGattServer(context, callback, transport).also { server = it }

    companion object {
        /** The beacon's server, once the app opened one. */
        @Volatile var server: BluetoothGattServer? = null

        /** Writes [request] as the device at [address] and reads the answer; null when none comes in [timeoutMs]. */
        fun ask(address: String, request: ByteArray, timeoutMs: Long = 3_000): ByteArray? {
            val server = server ?: error("the beacon is off")
            val radio = shadowOf(server)
            val service = server.getService(UUID.fromString(Nearby.SERVICE))
            val device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)
            val answer = service.getCharacteristic(UUID.fromString(Nearby.ANSWER))
            val read = {
                radio.clearResponses()
                radio.gattServerCallback.onCharacteristicReadRequest(device, 2, 0, answer)
                radio.responses.last()
            }
            // An earlier answer stays readable until the new one replaces it.
            val before = read()
            radio.notifyOnCharacteristicWriteRequest(device, 1, service.getCharacteristic(UUID.fromString(Nearby.REQUEST)), false, true, 0, request)
            repeat((timeoutMs / 50).toInt()) {
                read().takeIf { it.isNotEmpty() && !it.contentEquals(before) }?.let { return it }
                Thread.sleep(50)
            }
            return null
        }
    }
}
