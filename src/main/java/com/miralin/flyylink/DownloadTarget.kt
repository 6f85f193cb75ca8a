/*
 * Resolves where a download's bytes land: on Android Q and later a pending MediaStore Downloads
 * entry addressed by a content URI, on older releases a uniquely named file in the app's external
 * Downloads folder. create() builds a new target, while toJson() and saved() round-trip one so it
 * can be reopened later, for example with open(append = true). Callers write through open(), then
 * either publish() to clear the pending flag or discard() to delete the partial result.
 */
package com.miralin.flyylink

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import org.json.JSONObject

/** Where incoming bytes go, resolved once and writable directly. */
class DownloadTarget private constructor(
    private val context: Context,
    val uri: Uri?,
    private val file: File?,
    val mimeType: String,
) {
    /**
     * With a URI the resolver opens it in mode "wa" to append or "w" to overwrite; without one the
     * file path is opened, appending when asked.
     */
    fun open(append: Boolean = false): OutputStream =
        uri?.let { context.contentResolver.openOutputStream(it, if (append) "wa" else "w") }
            ?: FileOutputStream(file!!, append)

    /** A URI another process (or the UI) can open to read these bytes, or null. */
    fun viewUri(): Uri? = uri
        ?: file?.let {
            // FileProvider throws when the file lies outside the paths configured for the
            // packageName.files authority; runCatching turns that into null.
            runCatching {
                FileProvider.getUriForFile(
                    context, "${context.packageName}.files", it,
                )
            }.getOrNull()
        }

    /** Keep the file: the download is complete. */
    fun publish() {
        // IS_PENDING exists only from Q; clearing it to 0 makes the entry visible to other apps,
        // while file targets need no step.
        if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.update(
                uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
                null, null,
            )
        }
    }

    /** Drop a partial/failed download. */
    fun discard() {
        // Deletes whichever of the two backing forms is set.
        uri?.let { context.contentResolver.delete(it, null, null) }
        file?.delete()
    }

    /** Bytes written, or null when unknown. */
    fun length(): Long? = runCatching {
        // For URIs the size comes from the opened descriptor's statSize; a missing file or any
        // exception, such as a deleted entry, gives null.
        if (uri != null) context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
        else file?.takeIf { it.exists() }?.length()
    }.getOrNull()

    /** Persisted form, read back by [saved]. */
    fun toJson(): JSONObject = JSONObject()
        .put("uri", uri?.toString())
        .put("path", file?.path)
        .put("mimeType", mimeType)

    companion object {
        fun saved(context: Context, json: JSONObject): DownloadTarget? {
            // JSONObject.put with null drops the key, so optString returns an empty string, which
            // takeIf turns back into null.
            val uri = json.optString("uri").takeIf { it.isNotEmpty() }?.let(Uri::parse)
            val file = json.optString("path").takeIf { it.isNotEmpty() }?.let(::File)
            if (uri == null && file == null) return null
            return DownloadTarget(context, uri, file, json.optString("mimeType", "application/octet-stream"))
        }

        fun create(context: Context, name: String): DownloadTarget? {
            // For "report.PDF" the extension is "pdf"; a name without a dot gives an empty
            // extension and falls back to octet-stream.
            val extension = name.substringAfterLast('.', "").lowercase()
            val mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension) ?: "application/octet-stream"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // insert returns null when the provider refuses the row, and create then returns
                // null as well.
                val uri = context.contentResolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, name)
                        put(MediaStore.Downloads.MIME_TYPE, mimeType)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        // Stays pending until publish().
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    },
                ) ?: return null
                return DownloadTarget(context, uri, null, mimeType)
            }
            // Older releases: the app's own external Downloads folder.
            val folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return null
            return DownloadTarget(context, null, unique(folder, name), mimeType)
        }

        // Tries the plain name first, then numbers from 2 because n is incremented before use:
        // with "a.txt" taken the next candidate is "a (2).txt". A dotless name keeps the whole
        // name as base and adds no extension.
        private fun unique(folder: File, name: String): File {
            val base = name.substringBeforeLast('.')
            val extension = name.substringAfterLast('.', "").takeIf { it.isNotEmpty() }
                ?.let { ".$it" }.orEmpty()
            var candidate = File(folder, name)
            var n = 1
            while (candidate.exists()) {
                n++
                candidate = File(folder, "$base ($n)$extension")
            }
            return candidate
        }
    }
}
