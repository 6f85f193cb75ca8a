/*
 * Tests FlyyDrop with a peer that never paired. In one direction the phone receives an offer,
 * accepts it through FlyyDropPlugin.asks and stores the file as a RECEIVED item in Recent. In the
 * other direction the phone offers a file and a text, and the peer's own FlyyDrop object refuses
 * or accepts. The media provider is installed before the link starts, and receiving is set back to
 * OFF after each test so the setting does not carry into the next test.
 */
package com.miralin.flyylink

import android.provider.MediaStore
import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.Share
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** FlyyDrop between the phone and an unpaired peer; the peer keeps its side with its own [FlyyDrop]. */
@RunWith(RobolectricTestRunner::class)
class JobsFlyyDropTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the id is read from LinkHarness at each use rather than once when the test
     * object is built.
     */
    private val phone get() = LinkHarness.phoneId

    @Before fun start() {
        JobsProvider.install("media")
        LinkHarness.start()
    }

    @After fun stop() {
        FlyyDropPlugin.setReceiving(app, FlyyDrop.Receiving.OFF)
        LinkHarness.stop()
    }

    @Test fun receivesAnAcceptedOffer() {
        FlyyDropPlugin.setReceiving(app, FlyyDrop.Receiving.EVERYONE)
        val stranger = TestPeer("Stranger").dial()
        // Size 4 matches the four bytes of the payload sent for this item later.
        val item = FlyyDrop.Item("gift.txt", 4)
        stranger.send(FlyyDrop().request(phone, listOf(item)))
        waitFor("the ask") { FlyyDropPlugin.asks.value.any { it.offer.deviceId == stranger.id } }
        // The phone's own id for the ask is used both to accept it and to label the file packet
        // sent below.
        val id = FlyyDropPlugin.asks.value.first { it.offer.deviceId == stranger.id }.offer.id
        FlyyDropPlugin.accept(id)
        assertEquals(true, stranger.await("flyylink.flyydrop.response").bool("accept"))
        stranger.sendWithPayload(FlyyDrop.file(id, item), "gift".toByteArray())
        waitFor("gift.txt received") { Recent.items.value.any { it.title == "gift.txt" && it.kind == RecentItem.Kind.RECEIVED } }
        val uri = Recent.items.value.first { it.title == "gift.txt" }.uri!!
        assertEquals("gift", app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.decodeToString())
    }

    @Test fun sendsOnceThePeerAccepts() {
        val stranger = TestPeer("Stranger").dial()
        val drop = FlyyDrop()
        val pic = app.contentResolver.row(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            "_display_name" to "pic.jpg", "_size" to 3, bytes = byteArrayOf(1, 2, 3))
        val items = ShareSender.describe(app, listOf(pic))
        // Plays the peer's part: a Reply from onRequest is forwarded as it is, and an Ask is
        // accepted by its offer id through the peer's FlyyDrop; any other result fails the cast.
        val answer = { incoming: FlyyDrop.Incoming? ->
            stranger.send((incoming as? FlyyDrop.Incoming.Reply)?.packet ?: drop.accept((incoming as FlyyDrop.Incoming.Ask).offer.id)!!)
        }
        val send = { FlyyDropPlugin.sends.value[stranger.id] }

        // Its receiving is off: the offer is refused.
        FlyyDropPlugin.send(stranger.id, items, "for you")
        // With the peer's receiving off, onRequest yields a Reply, which answer forwards, and the
        // phone's send then carries reason UNAVAILABLE.
        answer(drop.onRequest(phone, stranger.await("flyylink.flyydrop.request"), isPaired = false))
        waitFor("refusal") { send()?.reason == FlyyDrop.Reason.UNAVAILABLE }

        drop.receiving = FlyyDrop.Receiving.EVERYONE
        FlyyDropPlugin.send(stranger.id, items, "for you")
        answer(drop.onRequest(phone, stranger.await("flyylink.flyydrop.request"), isPaired = false))
        // Once the offer is accepted, the text and the file each arrive as a
        // kdeconnect.share.request; each packet is picked out by its own field, text or filename.
        assertEquals(Share.Text("for you"), Share.fromPacket(stranger.await("kdeconnect.share.request") { it.string("text") != null }))
        val file = stranger.await("kdeconnect.share.request") { it.string("filename") == "pic.jpg" }
        assertTrue(stranger.receivePayload(file).contentEquals(byteArrayOf(1, 2, 3)))
        waitFor("sent") { send()?.stage == FlyyDropSend.Stage.SENT }
    }
}
