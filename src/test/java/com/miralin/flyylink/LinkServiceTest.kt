/*
 * Tests the link service's connection rules against TestPeer desktops. Discovery is covered both
 * ways, by the peer dialing in and by a UDP announce the phone dials back, and pairing is started
 * from either side. The tests also check that trust is kept across a restart of LinkHarness and
 * that peers with bad identities, ids or certificates are refused. An unpaired peer must get
 * through only pairing and FlyyDrop traffic.
 */
package com.miralin.flyylink

import android.content.ClipboardManager
import com.miralin.flyylink.protocol.Clipboard
import com.miralin.flyylink.protocol.DeviceCertificate
import com.miralin.flyylink.protocol.DeviceIdentity
import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.NetworkPacket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LinkServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The text of the clipboard's first item, or null when there is no clip, read fresh at each
     * use.
     */
    private val clipboard get() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text

    @Before fun start() { LinkHarness.start() }

    @After fun stop() = LinkHarness.stop()

    @Test fun connectsAndPairsBothWaysAndKeepsTrust() {
        // The peer dials and asks; the phone accepts; a paired packet reaches its plugin.
        val mac = TestPeer("Mac").dial()
        // The identity the peer received carries the phone's own id.
        assertEquals(LinkHarness.phoneId, mac.phoneIdentity.deviceId)
        waitFor("Mac in states") { DeviceStore.states.value.any { it.id == mac.id } }
        mac.pair()
        mac.send(Clipboard.packet("from the mac"))
        waitFor("clipboard") { clipboard == "from the mac" }

        // The peer announces by UDP; the phone dials back and asks; the peer accepts.
        val laptop = TestPeer("Laptop").announce()
        // Another test run on this machine may hold UDP 1716 and dial back instead.
        assertEquals(LinkHarness.phoneId, laptop.phoneIdentity.deviceId)
        // Here the phone starts pairing: the peer waits for the pair request, then accepts it.
        laptop.device().requestPair()
        laptop.await("kdeconnect.pair") { it.bool("pair") == true }
        laptop.acceptPair()
        waitFor("Laptop paired") { laptop.device().isPaired }

        // After a restart the same Mac is paired at once.
        LinkHarness.stop()
        assertTrue(DeviceStore.states.value.isEmpty())
        LinkHarness.start()
        // The same id and certificate as before, so the phone treats this as the paired peer
        // without a new pair exchange.
        val again = TestPeer("Mac", id = mac.id, certificate = mac.certificate).dial()
        assertTrue(again.device().isPaired)
        listOf(mac, laptop, again).forEach { it.close() }
    }

    @Test fun refusesBadPeers() {
        val trusted = TestPeer.paired()
        trusted.close()
        waitFor("trusted gone") { DeviceStore.find(trusted.id) == null }
        val badId = NetworkPacket("kdeconnect.identity", NetworkPacket.body("deviceId" to "bad"))
        // The cases are a bad identity packet, a certificate made for another new id, the phone's
        // own id, and a trusted id dialed without that peer's certificate; each connection is
        // closed and never enters DeviceStore.
        listOf(
            TestPeer().dial(identityPacket = badId),
            TestPeer(certificate = DeviceCertificate.generate(DeviceIdentity.newDeviceId())).dial(),
            TestPeer(id = LinkHarness.phoneId).dial(),
            TestPeer(id = trusted.id).dial(),
        ).forEach { peer ->
            peer.awaitClosed()
            assertNull(DeviceStore.find(peer.id))
        }
    }

    @Test fun unpairedGetsOnlyPairingAndFlyyDrop() {
        FlyyDropPlugin.setReceiving(app, FlyyDrop.Receiving.OFF)
        val stranger = TestPeer().dial()
        // Neither the phone's ping nor the stranger's clipboard packet gets through; only the
        // FlyyDrop request is answered, with unavailable because receiving is OFF.
        DeviceStore.send(stranger.device(), NetworkPacket("kdeconnect.ping"))
        stranger.send(Clipboard.packet("from a stranger"))
        stranger.send(FlyyDrop().request(LinkHarness.phoneId, listOf(FlyyDrop.Item("a.txt", 3))))
        assertEquals("unavailable", stranger.await("flyylink.flyydrop.response").string("reason"))
        // Drains the main looper, so a clipboard write, had one been queued, would have run before
        // the check.
        ShadowLooper.idleMainLooper()
        assertNull(clipboard)
        assertTrue(stranger.received().isEmpty())
        stranger.close()
    }
}
