/*
 * Receives shares from paired devices: files are streamed to a download target on a background
 * pool, while links and text are recorded in Recent and surfaced by notification or clipboard. A
 * file transfer with a transfer id is tracked in both partials and items, so an interrupted
 * transfer can be resumed later. start must run first, because context and partials stay null
 * until then and the entry points return early without them. On pairing, every pending partial for
 * that device asks the sender to continue from the bytes already on disk.
 */
package com.miralin.flyylink

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin
import com.miralin.flyylink.protocol.Share
import com.miralin.flyylink.protocol.TransferProgress
import java.io.FilterOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object SharePlugin : Plugin {

    const val CHANNEL_ID = "transfers"

    override val incoming: Set<String> = setOf("kdeconnect.share.request", "flyylink.share.resume")

    private var context: Context? = null
    private var partials: PartialDownloads? = null
    private val items = ConcurrentHashMap<String, RecentItem>()
    private val main = Handler(Looper.getMainLooper())
    private val downloads = Executors.newCachedThreadPool()
    private val notificationIds = AtomicInteger(1000)

    fun start(context: Context) {
        // A second call is ignored, so the stored application context and the partials store are
        // set only once.
        if (this.context != null) return
        val appContext = context.applicationContext
        val partials = PartialDownloads(appContext)
        this.partials = partials
        this.context = appContext
        // Expired entries are removed before listing, so only live partials are turned into paused
        // items.
        partials.removeExpired()

        // Each surviving partial becomes a FAILED item keyed by its transfer id, and receive later
        // reuses that item instead of adding a new one.
        partials.all().forEach { (id, entry) ->
            items[id] = Recent.add(
                RecentItem.Kind.FAILED,
                entry.title,
                appContext.getString(R.string.share_paused, entry.deviceName),
            )
        }
    }

    override fun onPaired(device: Device) {
        // Returns if start has not run yet. Only partials owned by this device are resumed.
        val pending = partials?.all()?.filterValues { it.deviceId == device.id } ?: return
        // The resume offset is the current target length, and entries whose length is null are
        // skipped.
        pending.forEach { (transferId, entry) ->
            entry.target.length()?.let { offset ->
                DeviceStore.send(device, Share.resume(transferId, offset))
            }
        }
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        val context = this.context ?: return

        // Resume requests are checked first, and the return stops them from also being parsed as a
        // share.
        Share.resumeRequest(packet)?.let { (id, offset) ->
            ShareSender.resume(context, device, id, offset)
            return
        }

        // Files go to the cached pool because receivePayload blocks. Links and text are handled on
        // the calling thread, and unrecognised packets are dropped.
        when (val share = Share.fromPacket(packet)) {
            is Share.File -> downloads.execute { receive(context, device, packet, share) }
            is Share.Link -> link(context, device, share.url)
            is Share.Text -> text(context, device, share.text)
            null -> Unit
        }
    }

    private fun receive(context: Context, device: Device, packet: NetworkPacket, file: Share.File) {
        val partials = this.partials ?: return
        val transferId = file.transferId
        // Appending is allowed only when the entry belongs to this device and the bytes on disk
        // equal the sender's offset. For example, 4096 bytes saved with offset 4096 resumes, while
        // any mismatch gives null.
        val resumed = transferId?.let { partials[it]?.takeIf { entry ->
            entry.deviceId == device.id && entry.target.length() == file.offset
        } }
        // A resumed transfer keeps its stored total. A fresh one uses offset plus size, for
        // example 0 + 5000 gives 5000.
        val total = resumed?.total ?: (file.offset + file.size)

        val receiving = context.getString(
            R.string.share_receiving,
            Formatter.formatShortFileSize(context, total),
            device.name,
        )
        // An existing item for this transfer id is switched to RECEIVING, so a resumed transfer
        // updates its earlier entry.
        val item = (if (transferId != null) items[transferId]?.copy(
            kind = RecentItem.Kind.RECEIVING,
            detail = receiving,
        )?.also { Recent.put(it) } else null)
            ?: Recent.add(RecentItem.Kind.RECEIVING, file.safeName, receiving)
        // A new target is created only at offset 0. A nonzero offset without a matching partial
        // has nothing to append to, so it fails here.
        val target = resumed?.target ?: if (file.offset == 0L) DownloadTarget.create(context, file.safeName) else null
        if (target == null) {
            Recent.put(item.copy(kind = RecentItem.Kind.FAILED, detail = context.getString(R.string.share_save_failed)))
            return
        }
        // Only transfers with an id are saved for resuming, and each attempt pushes the expiry
        // forward.
        if (transferId != null) {
            items[transferId] = item
            partials.put(
                transferId,
                PartialDownloads.Entry(
                    target = target,
                    deviceId = device.id,
                    deviceName = device.name,
                    title = item.title,
                    total = total,
                    // Partial downloads are kept for one day.
                    expires = System.currentTimeMillis() + PartialDownloads.KEEP_MS,
                ),
            )
        }
        // Progress starts at the offset, so a resumed bar continues from the bytes already saved.
        val progress = TransferProgress(total, file.offset)
        runCatching {
            // Resumed targets are opened for appending to keep the existing bytes, and use closes
            // the stream before publish runs.
            target.open(append = resumed != null).use { output ->
                device.receivePayload(packet, CountingSink(output) { bytes ->
                    progress.advance(bytes)?.let { progress ->
                        Recent.put(item.copy(progress = progress))
                    }
                })
            }
            target.publish()
        }.onSuccess {
            // A finished transfer clears its partial record and its item mapping.
            if (transferId != null) forget(transferId)
            val received = item.copy(
                kind = RecentItem.Kind.RECEIVED,
                detail = context.getString(R.string.share_received, device.name),
                time = System.currentTimeMillis(),
                uri = target.viewUri(),
                mimeType = target.mimeType,
                progress = null,
            )
            Recent.put(received)
            notify(
                context,
                title = file.safeName,
                body = context.getString(R.string.share_received_note, device.name),
                intent = received.openIntent(context),
            )
        }.onFailure {
            // With a transfer id and some bytes written, the target and its record are kept as
            // paused for a later resume. Otherwise the file is discarded and the record dropped.
            if (transferId != null && (target.length() ?: 0L) > 0L) {
                Recent.put(item.copy(kind = RecentItem.Kind.FAILED, detail = context.getString(R.string.share_paused, device.name), progress = null))
            } else {
                if (transferId != null) forget(transferId)
                target.discard()
                Recent.put(item.copy(kind = RecentItem.Kind.FAILED, detail = context.getString(R.string.share_stopped, device.name), progress = null))
            }
        }
    }

    private fun forget(id: String) {
        items.remove(id)
        partials?.remove(id)
    }

    private fun link(context: Context, device: Device, url: String) {
        // When the parsed URI has no host, the raw url is used as the title.
        val uri = Uri.parse(url)
        // add takes no uri, so the item is copied with one and stored again.
        val item = Recent.add(
            RecentItem.Kind.LINK,
            uri.host ?: url,
            context.getString(R.string.share_link_from, device.name),
        ).copy(uri = uri)
        Recent.put(item)
        notify(
            context,
            title = uri.host ?: url,
            body = context.getString(R.string.share_link_tap, device.name),
            intent = item.openIntent(context),
        )
    }

    private fun text(context: Context, device: Device, text: String) {
        // The clipboard is written on the main looper, because this may run off the main thread.
        main.post {
            context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText(device.name, text))
        }
        Recent.add(
            RecentItem.Kind.TEXT,
            "“${text.lineSequence().first().take(80)}”",
            context.getString(R.string.share_text_copied, device.name),
        )
    }

    /**
     * Reports the byte count to onWrite after each write to the wrapped stream returns.
     */
    private class CountingSink(
        sink: OutputStream,
        private val onWrite: (Long) -> Unit,
    ) : FilterOutputStream(sink) {
        override fun write(b: Int) {
            out.write(b)
            onWrite(1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            // Counts len rather than the array size, so partial-buffer writes are reported
            // correctly.
            onWrite(len.toLong())
        }
    }

    private fun notify(context: Context, title: String, body: String, intent: Intent?) {
        val pending = intent?.let {
            // The request code is read before the counter is incremented below, so it is one less
            // than the notification id.
            PendingIntent.getActivity(context, notificationIds.get(), it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.lucide_download)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // Any exception from posting the notification is swallowed, so it cannot fail the share
        // handling.
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                .notify(notificationIds.incrementAndGet(), notification)
        }
    }
}

/**
 * Returns null when the item has no uri. Links open with ACTION_VIEW in a new task, and anything
 * else goes through OpenFileActivity with the item's MIME type.
 */
fun RecentItem.openIntent(context: Context): Intent? {
    val uri = uri ?: return null
    return if (kind == RecentItem.Kind.LINK) {
        Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
        OpenFileActivity.intent(context, uri, mimeType)
    }
}
