package com.miralin.flyylink.protocol

import java.io.ByteArrayOutputStream
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.Assert.*
import org.junit.Test

class TransferTest {
    /**
     * Seeded, so every run uses the same bytes.
     */
    private val data = Random(7).nextBytes(300 * 1024 + 7)
    /**
     * Completed by the offer's callback: null on success, the error otherwise.
     */
    private val done = CompletableFuture<Throwable?>()

    /** Side a offers [bytes] to the holder of [pin]. */
    private fun offer(bytes: ByteArray = data, pin: X509Certificate = Loopback.b.certificate) =
        PayloadTransfer(Loopback.a).offer(pin, { bytes.inputStream() }) { done.complete(it) }

    /** Side b fetches [size] bytes from [port], expecting [pin]. */
    private fun fetch(port: Int, size: Long, pin: X509Certificate = Loopback.a.certificate) =
        ByteArrayOutputStream().also { PayloadTransfer(Loopback.b).receive(Loopback.host, port, size, pin, it) }.toByteArray()

    @Test fun `payload is copied whole over loopback`() {
        assertArrayEquals(data, fetch(offer(), data.size.toLong()))
        assertNull(done.get(10, TimeUnit.SECONDS))
    }

    @Test fun `unknown size reads to the end`() {
        // A size of -1 reads until the stream ends; a size of 10 takes only the first 10 bytes.
        assertArrayEquals(data, fetch(offer(), -1))
        assertArrayEquals(data.copyOf(10), fetch(offer(), 10))
    }

    @Test fun `a short stream is an error`() {
        val port = offer(data.copyOf(5))
        // The offer has 5 bytes but 10 are expected, and the message names both counts.
        assertTrue(assertThrows(ProtocolException::class.java) { fetch(port, 10) }.message!!.contains("5 of 10"))
    }

    @Test fun `another certificate is refused`() {
        // The offerer pins its own certificate, so b's connection is refused and both ends fail.
        val port = offer(pin = Loopback.a.certificate)
        assertThrows(Exception::class.java) { fetch(port, 10) }
        assertEquals("payload peer is not the paired device", done.get(10, TimeUnit.SECONDS)?.message)
        // The receiver pins b instead of a, and refuses the offerer.
        val e = assertThrows(ProtocolException::class.java) { fetch(offer(), 10, pin = Loopback.b.certificate) }
        assertEquals("payload peer is not the paired device", e.message)
    }

    @Test fun `progress rate after a second, reports every 100 ms`() {
        var t = 0L
        // Times are in nanoseconds, so 500_000_000 is half a second.
        val p = TransferProgress(1000, clock = { t })
        t = 500_000_000
        // Before one second has passed there is no rate and no time left.
        assertEquals(TransferProgress.Snapshot(100, 1000, null, null), p.advance(100))
        t = 1_000_000_000
        // At 1 s, 200 bytes have gone, so the rate is 200/s; 800 bytes are left, which at that
        // rate is 4 s.
        assertEquals(TransferProgress.Snapshot(200, 1000, 200, 4), p.advance(100))
        t += 99_999_999
        // Less than 100 ms after the last report, advance returns null.
        assertNull(p.advance(10))
        // Going past the total still gives a snapshot, with done capped at 1000.
        assertEquals(1000L, p.advance(5000)!!.done)
    }

    @Test fun `resumed progress rates only this run's bytes`() {
        var t = 0L
        val p = TransferProgress(1000, alreadyDone = 600, clock = { t })
        t = 2_000_000_000
        // Only the 200 bytes of this run count: 200 over 2 s is 100/s, and the 200 bytes left take
        // 2 s.
        assertEquals(TransferProgress.Snapshot(800, 1000, 100, 2), p.advance(200))
        assertEquals(0.8, p.snapshot().fraction, 0.0)
    }

    /**
     * Fills the data with 0, 1, 2 and so on, so a misaligned read would show.
     */
    private fun frame(size: Int, time: Long, flags: Int) = ScreenFrame(ByteArray(size) { it.toByte() }, time, flags)

    @Test fun `frames split across feeds and several in one`() {
        val frames = listOf(frame(3, 1, ScreenFrame.CONFIG), frame(0, 2, ScreenFrame.KEY), frame(5, 3, 0x84))
        val bytes = frames.map { it.header() + it.data }.reduce(ByteArray::plus)
        val r = ScreenFrame.Reader()
        // Five bytes do not complete a header, so nothing comes out.
        assertEquals(emptyList<ScreenFrame>(), r.feed(bytes, 0, 5))
        // The first 30 bytes hold the first two frames whole and part of the third; the reader
        // keeps that part for the next feed.
        assertEquals(frames.take(2), r.feed(bytes, 5, 30 - 5))
        assertEquals(frames.drop(2), r.feed(bytes, 30, bytes.size - 30))
        // Flags 0x84 count as audio.
        assertTrue(frames[2].isAudio)
    }

    @Test fun `reader rejects a size outside 0 to MAX_SIZE at once`() {
        for (size in listOf(-1, ScreenFrame.MAX_SIZE + 1)) {
            // Writes the size into the header's first four bytes, big-endian; the reader must
            // refuse it from the header alone.
            val header = ScreenFrame(ByteArray(0), 0, 0).header().also { java.nio.ByteBuffer.wrap(it).putInt(size) }
            assertThrows(ProtocolException::class.java) { ScreenFrame.Reader().feed(header) }
        }
    }
}
