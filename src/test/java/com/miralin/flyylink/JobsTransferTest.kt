/*
 * Tests clipboard and share traffic between the phone and a paired peer in both directions, plus
 * resuming transfers that broke partway. Received files are found in Recent by title and kind and
 * read back through the content resolver; the media provider is installed before the link starts.
 * Three resume cases are covered. The first is a download cut when the link drops, resumed from
 * the phone's offset on reconnect. The second is an upload cut when the peer's stream fails. The
 * third is an upload the phone sent whole but the peer kept only in part.
 */
package com.miralin.flyylink

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.provider.MediaStore
import com.miralin.flyylink.protocol.Clipboard
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PayloadTransfer
import com.miralin.flyylink.protocol.Share
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Clipboard and share, both ways. */
@RunWith(RobolectricTestRunner::class)
class JobsTransferTest {
    private val app = RuntimeEnvironment.getApplication()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    /**
     * A getter, so each read sees the clipboard's current first item.
     */
    private val clip get() = clipboard.primaryClip?.getItemAt(0)

    @Before fun start() {
        JobsProvider.install("media")
        LinkHarness.start()
    }

    @After fun stop() = LinkHarness.stop()

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * Waits until Recent has an item with this title and kind, then returns the first item with
     * that title.
     */
    private fun recent(title: String, kind: RecentItem.Kind): RecentItem {
        waitFor("$title $kind") { Recent.items.value.any { it.title == title && it.kind == kind } }
        return Recent.items.value.first { it.title == title }
    }

    @Test fun clipboardTextAndFilesGoBothWays() {
        val mac = TestPeer.paired()
        clipboard.setPrimaryClip(ClipData.newPlainText("", "from the phone"))
        // send reports success as a Boolean, which is true here because the clip holds text.
        assertTrue(ClipboardPlugin.send(app))
        assertEquals("from the phone", Clipboard.content(mac.await("kdeconnect.clipboard")))

        // A file from the peer lands on the clipboard; sending the clipboard gives it back.
        mac.sendWithPayload(Clipboard.filePacket("plan.txt", "text/plain"), "a plan".toByteArray())
        waitFor("clipboard file") { clip?.uri != null }
        assertEquals("a plan", read(clip!!.uri).decodeToString())
        // With a file URI on the clipboard, sending goes out as a flyylink.clipboard.file packet
        // carrying the name and bytes, not as text.
        assertTrue(ClipboardPlugin.send(app))
        val back = mac.await("flyylink.clipboard.file")
        assertEquals("plan.txt", Clipboard.file(back)!!.name)
        assertEquals("a plan", mac.receivePayload(back).decodeToString())
    }

    @Test fun sharesFilesLinksAndTextBothWays() {
        val mac = TestPeer.paired()
        mac.sendWithPayload(Share.file("notes.txt", 5), "notes".toByteArray())
        assertEquals("notes", read(recent("notes.txt", RecentItem.Kind.RECEIVED).uri!!).decodeToString())
        mac.send(Share.link("https://jobs.example/page"))
        mac.send(Share.text("hello"))
        // A link is recorded in Recent under its host name, not the full URL, with kind LINK.
        recent("jobs.example", RecentItem.Kind.LINK)
        waitFor("text on the clipboard") { clip?.text == "hello" }

        val pic = app.contentResolver.row(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            "_display_name" to "pic.jpg", "_size" to 3, bytes = byteArrayOf(1, 2, 3))
        ShareSender.sendFiles(app, mac.id, ShareSender.describe(app, listOf(pic)))
        val file = mac.await("kdeconnect.share.request") { it.string("filename") == "pic.jpg" }
        assertArrayEquals(byteArrayOf(1, 2, 3), mac.receivePayload(file))
        assertTrue(ShareSender.sendText(app, mac.id, "https://example.com/x"))
        // The surrounding spaces are trimmed, and text that is not a link goes out as Text, not
        // Link.
        assertTrue(ShareSender.sendText(app, mac.id, " some text "))
        // The two packets are taken in arrival order: the link first, then the text.
        val shares = listOf(mac.await("kdeconnect.share.request"), mac.await("kdeconnect.share.request"))
        assertEquals(listOf(Share.Link("https://example.com/x"), Share.Text("some text")), shares.map(Share::fromPacket))
    }

    @Test fun resumesABrokenDownloadOnReconnect() {
        val mac = TestPeer.paired()
        val bytes = ByteArray(100_000) { it.toByte() }
        // The peer serves only the first half, then the link drops.
        val port = PayloadTransfer(mac.certificate).offer(mac.phoneCertificate, { bytes.copyOf(40_000).inputStream() })
        // transferId jobs-t1 ties the later resume request and the resumed file to this download.
        mac.send(Share.file("big.bin", 100_000, transferId = "jobs-t1").copy(
            payloadSize = 100_000, payloadTransferInfo = NetworkPacket.body("port" to port)))
        recent("big.bin", RecentItem.Kind.FAILED)
        mac.close()
        // The redial happens only after the old link is gone from DeviceStore.
        waitFor("link gone") { DeviceStore.find(mac.id) == null }

        val again = TestPeer(mac.name, id = mac.id, certificate = mac.certificate).dial()
        // Reconnecting with the same id and certificate makes the phone ask to resume jobs-t1 from
        // 40,000, the bytes it already holds.
        assertEquals("jobs-t1" to 40_000L, Share.resumeRequest(again.await("flyylink.share.resume")))
        // The remaining 60,000 bytes from offset 40,000 complete the file, so all 100,000 bytes
        // read back equal the original.
        again.sendWithPayload(Share.file("big.bin", 100_000, transferId = "jobs-t1", offset = 40_000), bytes.copyOfRange(40_000, 100_000))
        assertArrayEquals(bytes, read(recent("big.bin", RecentItem.Kind.RECEIVED).uri!!))
    }

    @Test fun resumesABrokenUploadWhenThePeerAsks() {
        val mac = TestPeer.paired()
        // 4 shl 20 is 4,194,304 bytes.
        val bytes = ByteArray(4 shl 20) { it.toByte() }
        val big = app.contentResolver.row(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            "_display_name" to "up.bin", "_size" to bytes.size, bytes = bytes)
        ShareSender.sendFiles(app, mac.id, ShareSender.describe(app, listOf(big)))
        val offer = mac.await("kdeconnect.share.request")
        // The peer keeps the first chunk it reads, then drops the transfer.
        val kept = ByteArrayOutputStream()
        // An OutputStream that keeps the first block written to it and then throws, which cuts the
        // receive after one block; single-byte writes go through the same path.
        val cut = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) = kept.write(b, off, len).also { throw IOException("cut") }
        }
        // runCatching absorbs the IOException from cut, so the test goes on to check the phone's
        // side.
        runCatching { PayloadTransfer(mac.certificate).receive(InetAddress.getLoopbackAddress(), offer.payloadPort!!, bytes.size.toLong(), mac.phoneCertificate, cut) }
        recent("up.bin", RecentItem.Kind.FAILED)
        // Resume asks for the bytes after the kept part, so the kept bytes plus the new payload
        // must equal the whole file.
        mac.send(Share.resume(offer.string("flyylink.transferId")!!, kept.size().toLong()))
        assertArrayEquals(bytes, kept.toByteArray() + mac.receivePayload(mac.await("kdeconnect.share.request")))
    }

    @Test fun resumesAnUploadThePhoneWroteWhole() {
        val mac = TestPeer.paired()
        val bytes = ByteArray(200_000) { it.toByte() }
        val small = app.contentResolver.row(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            "_display_name" to "small.bin", "_size" to bytes.size, bytes = bytes)
        ShareSender.sendFiles(app, mac.id, ShareSender.describe(app, listOf(small)))
        val offer = mac.await("kdeconnect.share.request")
        // The phone's writes all went out, yet the peer kept only a part: it asks for the rest.
        val kept = mac.receivePayload(offer).copyOf(40_000)
        // The phone marks the upload SENT, yet it still answers a resume for the rest.
        recent("small.bin", RecentItem.Kind.SENT)
        mac.send(Share.resume(offer.string("flyylink.transferId")!!, 40_000))
        assertArrayEquals(bytes, kept + mac.receivePayload(mac.await("kdeconnect.share.request")))
    }
}
