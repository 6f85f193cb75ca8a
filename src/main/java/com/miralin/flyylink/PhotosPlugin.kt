/*
 * Answers two kinds of packets about the phone's media library: one asks for a page of images and
 * videos, the other for one item's file. onPacket ignores everything until start has stored a
 * context and while any storage grant is missing. It then parses the packet with Photos and queues
 * the work on the worker thread. A page query builds one PhonePhoto, with a thumbnail, per row and
 * replies with a single page packet. A download looks the item up again by id, then either offers
 * a lazily opened stream or hands the uri to ShareSender.
 */
package com.miralin.flyylink

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PhonePhoto
import com.miralin.flyylink.protocol.Photos
import com.miralin.flyylink.protocol.Plugin
import java.io.FileNotFoundException
import java.util.concurrent.Executors

/**
 * See [Photos]. Gallery paging and file transfers run one at a time on [worker],
 * off the thread that delivered the request.
 */
object PhotosPlugin : Plugin {

    /**
     * Because there is only one thread, queued pages and downloads run in the order they arrived
     * and never overlap.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val gallery: Uri = MediaStore.Files.getContentUri("external")
    private const val THUMBNAIL_SIZE = 240

    override val incoming = setOf("flyylink.photos.request", "flyylink.photos.download")

    /** What these packets need from us. Checked on the device, not assumed. */
    val permissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 both media grants are needed, because hasPermission requires every
            // entry to be granted.
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun hasPermission(context: Context): Boolean = permissions.all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * This holds the application context rather than the caller's, so this object does not keep an
     * activity alive; it stays null until start runs.
     */
    private var context: Context? = null

    fun start(context: Context) {
        this.context = context.applicationContext
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        // Not started yet, or no grant: no reply at all.
        val context = this.context ?: return
        if (!hasPermission(context)) return

        Photos.request(packet)?.let {
            worker.execute { DeviceStore.send(device, page(context, it)) }
        }
        Photos.download(packet)?.let {
            worker.execute { download(context, device, it) }
        }
    }

    /**
     * Images and videos, newest first, optionally only those added before
     * [Photos.Request.before].
     */
    private fun page(context: Context, request: Photos.Request): NetworkPacket {
        // The cursor is read below by position, so indices 0 to 7 depend on this order.
        val columns = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
        )
        val selection = buildString {
            append(MediaStore.Files.FileColumns.MEDIA_TYPE)
            append(" IN (?, ?)")
            request.before?.let {
                append(" AND ")
                append(MediaStore.Files.FileColumns.DATE_ADDED)
                append(" < ?")
            }
        }
        val arguments = buildList {
            add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
            add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            // before is in milliseconds and DATE_ADDED is in seconds, so 1_700_000_123_456 becomes
            // "1700000123" and only rows added at second 1_700_000_122 or earlier match.
            request.before?.let { add((it / 1000).toString()) }
        }.toTypedArray()

        val items = mutableListOf<PhonePhoto>()
        // Ties between rows added in the same second are ordered by id, which keeps the order
        // fixed; a null cursor gives an empty page with more false.
        val more = context.contentResolver.query(
            gallery,
            columns,
            selection,
            arguments,
            "${MediaStore.Files.FileColumns.DATE_ADDED} DESC, " +
                MediaStore.Files.FileColumns._ID + " DESC",
        )?.use { cursor ->
            // A row left over once the page is full means there is more.
            while (cursor.moveToNext()) {
                // The row after a full page is not added, but it makes more true: with count 3 and
                // five rows, three items go out with more true. A row in the second of the last
                // item is added still, since the next page, before that second, would skip it.
                if (items.size >= request.count &&
                    cursor.getLong(2) * 1000 != items.last().date
                ) return@use true
                val id = cursor.getLong(0)
                val isVideo =
                    cursor.getInt(7) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // Each row loads its thumbnail here on the worker thread, and DATE_ADDED seconds
                // are scaled back to milliseconds for date.
                items += PhonePhoto(
                    id = id,
                    name = cursor.getString(1) ?: "photo-$id",
                    date = cursor.getLong(2) * 1000,
                    mimeType = cursor.getString(3) ?: if (isVideo) "video/mp4" else "image/jpeg",
                    width = cursor.getInt(4),
                    height = cursor.getInt(5),
                    size = cursor.getLong(6),
                    thumbnail = thumbnail(context, id, isVideo),
                )
            }
            // The cursor ran out before the page overflowed, so no older rows are left.
            false
        } ?: false

        return Photos.pagePacket(items, more)
    }

    /**
     * The ids from the Files table also address the Images and Video collections, and this
     * collection uri is what thumbnails and downloads read from.
     */
    private fun itemUri(id: Long, isVideo: Boolean): Uri {
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        return ContentUris.withAppendedId(collection, id)
    }

    /** The encoded thumbnail, or null when none could be loaded. */
    private fun thumbnail(context: Context, id: Long, isVideo: Boolean): String? = runCatching {
        // Android 10 and later ask for a thumbnail near 240 by 240, while older releases use the
        // deprecated MINI_KIND calls; any exception, such as a missing item, ends in null.
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.loadThumbnail(
                itemUri(id, isVideo),
                Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE),
                null,
            )
        } else {
            @Suppress("DEPRECATION")
            if (isVideo) {
                MediaStore.Video.Thumbnails.getThumbnail(
                    context.contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null,
                )
            } else {
                MediaStore.Images.Thumbnails.getThumbnail(
                    context.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null,
                )
            }
        }
        bitmap?.let { Contacts.encode(it, THUMBNAIL_SIZE) }
    }.getOrNull()

    /**
     * A preview is offered as a stream opened on demand; anything else goes
     * through the ordinary file share.
     */
    private fun download(context: Context, device: Device, request: Photos.Download) {
        // The item is read again by id; because use is inline, the returns inside it leave
        // download, so an unknown id or a null cursor sends nothing.
        val item = context.contentResolver.query(
            ContentUris.withAppendedId(gallery, request.id),
            arrayOf(
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.SIZE,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return
            val isVideo = cursor.getInt(0) ==
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            GalleryItem(
                uri = itemUri(request.id, isVideo),
                file = Photos.File(
                    id = request.id,
                    name = cursor.getString(1) ?: "photo-${request.id}",
                    mimeType = cursor.getString(2) ?: if (isVideo) "video/mp4" else "image/jpeg",
                ),
                size = cursor.getLong(3),
            )
        } ?: return

        // The lambda opens the stream only when it is invoked, and a null from the resolver is
        // raised as FileNotFoundException rather than passed on.
        if (request.preview) {
            DeviceStore.offer(
                device,
                Photos.filePacket(item.file),
                item.size,
                {
                    context.contentResolver.openInputStream(item.uri)
                        ?: throw FileNotFoundException(item.uri.toString())
                },
            )
        } else {
            // A full download goes through the ordinary file share, and nothing is sent when
            // describe yields no refs.
            val refs = ShareSender.describe(context, listOf(item.uri))
            if (refs.isNotEmpty()) ShareSender.sendFiles(context, device.id, refs)
        }
    }

    private class GalleryItem(val uri: Uri, val file: Photos.File, val size: Long)
}
