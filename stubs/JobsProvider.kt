package com.miralin.flyylink

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric

/**
 * STAND-IN for the system's media store ("media") and SMS and MMS providers ("sms", "mms"), which
 * Robolectric lacks: one SQLite table per authority, every collection of it sharing that table; a
 * row's bytes live in a file named by its id. Like the system's SMS and MMS providers, a change also
 * notifies content://mms-sms/.
 */
class JobsProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT," +
            " address TEXT, body TEXT, media_type INT, date_added INT, width INT, height INT, _size INT," +
            " is_pending INT, thread_id INT, date INT, type INT, read INT, sub_id INT," +
            " msg_box INT, mid INT, ct TEXT, text TEXT)")
    }

    override fun onCreate() = true

    // A row's own type, as the media store tells it: thumbnails are opened by type.
    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.count == 1 && it.moveToFirst()) it.getString(0) else null }

    private fun where(uri: Uri, selection: String?): String? =
        uri.lastPathSegment?.toLongOrNull()?.let { id -> listOfNotNull("_id = $id", selection).joinToString(" AND ") }
            ?: selection

    private fun file(uri: Uri) = File(context!!.cacheDir, "${uri.authority}-${ContentUris.parseId(uri)}")

    override fun query(uri: Uri, columns: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query("t", columns, where(uri, selection), args, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("t", null, values)).also { changed(it) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("t", values, where(uri, selection), args).also { changed(uri) }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        file(uri).delete()
        return db.delete("t", where(uri, selection), args).also { changed(uri) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    private fun changed(uri: Uri) {
        context!!.contentResolver.notifyChange(uri, null)
        if (uri.authority == "sms" || uri.authority == "mms") context!!.contentResolver.notifyChange(Uri.parse("content://mms-sms/"), null)
    }

    companion object {
        /** Installs the stand-in for [authority]. */
        fun install(authority: String) { Robolectric.setupContentProvider(JobsProvider::class.java, authority) }
    }
}

/** Inserts a row of [values] (and its [bytes], if any) at [uri]; returns the row's uri. */
fun ContentResolver.row(uri: Uri, vararg values: Pair<String, Any>, bytes: ByteArray? = null): Uri {
    val row = insert(uri, ContentValues().apply { values.forEach { (k, v) -> put(k, v.toString()) } })!!
    bytes?.let { data -> openOutputStream(row)!!.use { it.write(data) } }
    return row
}
