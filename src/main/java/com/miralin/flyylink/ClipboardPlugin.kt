package com.miralin.flyylink

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.miralin.flyylink.protocol.Clipboard
import com.miralin.flyylink.protocol.ClipboardFile
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.Executors

/** Clipboard sync, both directions, text or files. */
object ClipboardPlugin : Plugin {
    override val incoming = setOf(
        "kdeconnect.clipboard",
        "kdeconnect.clipboard.connect",
        "flyylink.clipboard.file",
    )

    /** Largest file, in bytes, that is sent from the clipboard. */
    private const val MAX_FILE_SIZE = Clipboard.FILE_LIMIT

    private val main = Handler(Looper.getMainLooper())
    private val transfers = Executors.newCachedThreadPool()
    /**
     * Stays null until start is called, and onPacket drops every packet until then. Only the
     * application context is kept, so no activity is held.
     */
    private var context: Context? = null

    fun start(context: Context) {
        this.context = context.applicationContext
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        val context = context ?: return

        // A file packet returns early, so the text branch below only handles packets without a
        // file.
        Clipboard.file(packet)?.let { file ->
            // Downloading the payload blocks, so it runs off the main thread
            // before the clipboard is touched.
            transfers.execute { receive(context, device, packet, file) }
            return
        }

        Clipboard.content(packet)?.let { text ->
            // The clipboard is set on the main thread.
            main.post {
                clipboard(context).setPrimaryClip(ClipData.newPlainText(device.name, text))
            }
        }
    }

    /** Sends the current clipboard contents, returns whether there was any. */
    fun send(context: Context): Boolean {
        val clip = clipboard(context).primaryClip ?: return false
        if (clip.itemCount <= 0) return false
        val item = clip.getItemAt(0)

        // Only the first item is used. An item with a URI is always sent as a file, even when it
        // could also be coerced to text.
        item.uri?.let { return sendFile(context, it) }

        val text = item.coerceToText(context)?.toString()
        if (text.isNullOrEmpty()) return false

        DeviceStore.sendToPaired(Clipboard.packet(text))
        return true
    }

    private fun sendFile(context: Context, uri: Uri): Boolean {
        val resolver = context.contentResolver

        val (name, size) = resolver
            .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                cursor.getString(0) to cursor.getLong(1)
            } ?: return false

        // An unknown or zero size is refused, as is anything over MAX_FILE_SIZE, because the
        // payload length is declared up front.
        if (size <= 0 || size > MAX_FILE_SIZE) return false

        val fileName = name ?: "Copied file"
        val mimeType = resolver.getType(uri) ?: "application/octet-stream"
        val packet = Clipboard.filePacket(fileName, mimeType)
        // The device list is taken now. A device paired while the transfer runs is not included.
        val devices = DeviceStore.pairedDevices()

        transfers.execute {
            for (device in devices) {
                // A failure for one device is swallowed, so the remaining devices are still tried.
                runCatching {
                    device.sendWithPayload(packet, size, {
                        // Reopened for every device: a stream can only be
                        // read once.
                        resolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
                    })
                }
            }
        }
        // True means the transfers were queued, not that any of them finished.
        return devices.isNotEmpty()
    }

    // One at a time, so a later file's clearing never deletes the folder of one still being written.
    @Synchronized
    private fun receive(
        context: Context,
        device: Device,
        packet: NetworkPacket,
        file: ClipboardFile,
    ) {
        // Cleared first, so only the latest received file is kept.
        val folder = File(context.cacheDir, "clipboard")
        folder.deleteRecursively()
        // A fresh random folder gives every received file a new path and URI, even when the name
        // repeats.
        val unique = File(folder, UUID.randomUUID().toString()).also { it.mkdirs() }

        val output = File(unique, file.safeName)
        val written = runCatching {
            output.outputStream().use { device.receivePayload(packet, it) }
        }.isSuccess
        // A partial file is removed and the clipboard is left as it was.
        if (!written) {
            output.delete()
            return
        }

        // The authority must match a FileProvider declared for this package, or this call throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", output)
        main.post {
            val clip = ClipData(device.name, arrayOf(file.mimeType), ClipData.Item(uri))
            clipboard(context).setPrimaryClip(clip)
        }
    }

    private fun clipboard(context: Context) =
        context.getSystemService(ClipboardManager::class.java)
}
