/*
 * Tests the answers the phone gives a desktop's nearby requests, carried by NearbyClient, which is
 * registered as a Robolectric shadow. The Bluetooth adapter is enabled and the advertise and
 * connect permissions are granted. Under those conditions a paired peer's CONNECT request gets an
 * answer that Nearby.open reads with the peer's private key, and the answer gives the phone's id
 * and port. A HOTSPOT request posts notification 4 on the hotspot channel, and a request from an
 * unknown id gets no answer.
 */
package com.miralin.flyylink

import android.Manifest.permission.BLUETOOTH_ADVERTISE
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import com.miralin.flyylink.protocol.DeviceIdentity
import com.miralin.flyylink.protocol.Nearby
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NearbyClient::class])
class JobsNearbyTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun stop() = LinkHarness.stop()

    /** The request of [id] from the desktop at [address]; answers are kept per address. */
    private fun ask(address: String, id: String, want: Nearby.Want = Nearby.Want.CONNECT) =
        NearbyClient.ask(address, Nearby.Request(id, want).toBytes(), timeoutMs = 1_000)

    @Test fun answersTrustedDesktopsAndAsksForTheHotspot() {
        NearbyClient.server = null
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        LinkHarness.start()
        LinkHarness.grant(BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)
        val mac = TestPeer.paired()
        val answer = Nearby.open(ask("00:00:00:00:00:01", mac.id)!!, mac.certificate.privateKey)!!
        assertEquals(LinkHarness.phoneId to LinkHarness.port, answer.deviceId to answer.port)

        ask("00:00:00:00:00:02", mac.id, Nearby.Want.HOTSPOT)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(LinkService.HOTSPOT_CHANNEL_ID, notifications.getNotification(4)?.channelId)
        // A newly made id belongs to no paired device, so the phone does not answer and ask
        // returns null.
        assertNull(ask("00:00:00:00:00:03", DeviceIdentity.newDeviceId()))
        mac.close()
    }
}
