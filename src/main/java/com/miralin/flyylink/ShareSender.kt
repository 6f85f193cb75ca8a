package com.miralin.flyylink

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Share
import com.miralin.flyylink.protocol.TransferProgress
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.InputStream
import java.net.ProtocolException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** Sends picked files and text to a device; files go out on a background thread. */
object ShareSender {

    /** A picked share item: a content URI with a display name + size. */
    data class Item(val uri: Uri, val name: String, val size: Long)

    /**
     * One thread runs every send and resume in order; offer() blocks until each transfer finishes.
     */
    private val queue = Executors.newSingleThreadExecutor()

    /** What we offered (by transferId) so a device can ask to resume it, bounded to [KEEP_OFFERS_MS]. */
    private class Offered(val item: Item, val deviceId: String, val recent: RecentItem, val expires: Long)

    private val offered = ConcurrentHashMap<String, Offered>()
    private const val KEEP_OFFERS_MS = 24 * 60 * 60 * 1000L

    /** Reads display name + size for each URI (OpenableColumns, with fallbacks). */
    fun describe(context: Context, uris: List<Uri>): List<Item> =
        uris.mapNotNull { uri ->
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { c ->
                    if (!c.moveToFirst()) return@mapNotNull null
                    // Size -1 marks an unknown size; the filter below drops such items, since the
                    // payload length must be known up front.
                    val name = c.getString(0) ?: uri.lastPathSegment ?: "file"
                    val size = if (c.isNull(1)) -1L else c.getLong(1)
                    Item(uri, name, size)
                }
        }.filter { it.size >= 0 }

    /**
     * Sends [items] to the device [deviceId]; [onDone] fires once with the first error,
     * or null. Each item is announced as a [Share] (or FlyyDrop) file packet carrying a payload
     * stream; results are written to the Recent log, and can be resumed later via [resume].
     */
    fun sendFiles(
        context: Context, deviceId: String, items: List<Item>,
        flyyDropId: String? = null,
        onProgress: (TransferProgress.Snapshot) -> Unit = {},
        onDone: (Throwable?) -> Unit = {}
    ) {
        val app = context.applicationContext // outlive activities
        val progress = TransferProgress(total = items.sumOf { it.size })
        queue.execute {
            var firstError: Throwable? = null
            for (item in items) {
                // Looked up for each item, so if the device unpairs mid-batch the remaining items
                // stop; FlyyDrop sends skip the pairing check.
                val device = DeviceStore.find(deviceId)
                    ?.takeIf { it.isPaired || flyyDropId != null }
                if (device == null) { // device gone or no longer paired
                    firstError = ProtocolException("not connected")
                    break
                }
                val recent = Recent.add(
                    RecentItem.Kind.SENDING, item.name,
                    app.getString(R.string.share_sending, device.name)
                )
                val packet = if (flyyDropId != null) {
                    FlyyDrop.file(flyyDropId, FlyyDrop.Item(item.name, item.size))
                } else {
                    val transferId = UUID.randomUUID().toString()
                    // Drop expired offers so the map doesn't grow with never-resumed sends.
                    offered.values.removeAll { it.expires < System.currentTimeMillis() }
                    offered[transferId] = Offered(item, device.id, recent, System.currentTimeMillis() + KEEP_OFFERS_MS)
                    Share.file(item.name, item.size, transferId = transferId)
                }
                val err = offer(app, device, item, packet, recent) { n ->
                    progress.advance(n)?.let(onProgress)
                }
                // Keeps the first error but still tries the remaining items.
                if (err != null && firstError == null) firstError = err
            }
            onDone(firstError)
        }
    }

    /** Re-sends the offered [id] to [device] starting at [offset] bytes (resume). */
    fun resume(context: Context, device: Device, id: String, offset: Long) {
        // Resume requests for unknown or expired ids, or from a device the item wasn't offered to,
        // are ignored.
        val entry = offered[id]
            ?.takeIf { it.deviceId == device.id && it.expires >= System.currentTimeMillis() } ?: return
        val app = context.applicationContext
        queue.execute {
            val recent = entry.recent.copy(
                kind = RecentItem.Kind.SENDING,
                detail = app.getString(R.string.share_resuming, device.name)
            )
            Recent.put(recent)
            offer(app, device, entry.item, Share.file(entry.item.name, entry.item.size, transferId = id, offset = offset), recent) {}
        }
    }

    /**
     * Announces one item at [packet]'s offset and waits for the transfer to finish; records the outcome.
     * Returns an error, or null on success.
     */
    @Suppress("ReturnCount")
    private fun offer(app: Context, device: Device, item: Item, packet: NetworkPacket,
                      recent: RecentItem, onRead: (Long) -> Unit): Throwable? {
        val transferId = packet.string("flyylink.transferId")
        // Clamps the resume offset to the file, so an offset past the end sends nothing: size 1000
        // with offset 1500 becomes 1000, a payload of 0 bytes.
        val requested = (packet.long("flyylink.offset") ?: 0L).coerceIn(0, item.size)
        val latch = CountDownLatch(1)
        var result: Throwable? = null
        // Starts at the resume offset, so a resumed transfer shows its real share of the whole
        // file.
        val progress = TransferProgress(total = item.size, alreadyDone = requested)
        val onReadBlock: (Long) -> Unit = { n ->
            onRead(n)
            progress.advance(n)?.let { Recent.put(recent.copy(progress = it)) }
        }

        val requestedSend = runCatching {
            device.sendWithPayload(
                packet, item.size - requested,
                {
                    // Open lazily and skip past the already-received prefix.
                    val stream = app.contentResolver.openInputStream(item.uri)
                        ?: throw FileNotFoundException(item.name)
                    // Skip before wrapping in CountingStream, so the prefix the receiver already
                    // has isn't reported as progress; a source now shorter than the offset fails
                    // here, and its stream is closed.
                    runCatching { stream.skipFully(requested) }.onFailure { stream.close() }.getOrThrow()
                    CountingStream(stream, onReadBlock)
                },
            ) { error ->
                result = error
                latch.countDown()
            }
        }
        // If the send throws or returns false the callback may never fire, and awaiting would
        // block the single queue thread for good.
        if (requestedSend.getOrDefault(false)) latch.await() else result = ProtocolException("could not offer ${item.name}")

        val ok = result == null
        // The offer stays until it expires, even after a send that went out whole: bytes written
        // may still never reach the device, which can then ask to resume it.
        // A packet without a transferId has no offer to resume, so its failure reads as failed
        // rather than paused.
        val failedText = if (transferId != null) R.string.share_paused else R.string.share_send_failed
        Recent.put(recent.copy(
            kind = if (ok) RecentItem.Kind.SENT else RecentItem.Kind.FAILED,
            detail = app.getString(if (ok) R.string.share_sent else failedText, device.name),
            time = System.currentTimeMillis(),
            progress = null
        ))
        return result
    }

    private fun InputStream.skipFully(count: Long) {
        var remaining = count
        while (remaining > 0) {
            val skipped = skip(remaining)
            if (skipped <= 0) {
                // skip() may return 0 before EOF, so one read() tells a stalled skip from a file
                // shorter than the offset.
                if (read() < 0) throw EOFException("file is shorter than expected")
                remaining--
            } else remaining -= skipped
        }
    }

    /** Sends a shared **text or link**; true if handed off. Recorded in Recent. */
    fun sendText(context: Context, deviceId: String, text: String, flyyDropId: String? = null): Boolean {
        val device = DeviceStore.find(deviceId)?.takeIf { it.isPaired || flyyDropId != null }
            ?: return false
        // FlyyDrop text goes out exactly as typed; other text is trimmed.
        val raw = if (flyyDropId != null) text else text.trim()
        // Only a single http or https token counts as a link; any whitespace makes it plain text.
        val isLink = Uri.parse(raw).scheme?.lowercase() in setOf("http", "https") &&
                !raw.any(Char::isWhitespace)
        val packet = when {
            flyyDropId != null -> FlyyDrop.text(flyyDropId, raw)
            isLink -> Share.link(raw)
            else -> Share.text(raw)
        }
        DeviceStore.send(device, packet)
        Recent.add(
            if (isLink) RecentItem.Kind.LINK else RecentItem.Kind.TEXT,
            if (isLink) Uri.parse(raw).host ?: raw else "“${raw.lineSequence().first().take(80)}”",
            context.getString(R.string.share_sent, device.name)
        )
        return true
    }

    /** Reports the bytes read from the wrapped stream — that's the wire payload. */
    private class CountingStream(input: InputStream, private val onRead: (Long) -> Unit) :
        FilterInputStream(input) {
        /**
         * End of stream (-1) and empty reads report nothing.
         */
        override fun read(): Int = super.read().also { if (it >= 0) onRead(1) }
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) onRead(it.toLong()) }
    }
}
