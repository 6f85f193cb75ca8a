/*
 * Maps a phone number to a contact name and thumbnail photo via the contacts provider, caching
 * each result in a concurrent map keyed by the raw number. name and photoBase64 both go through
 * lookup; photoBase64 then decodes the thumbnail and hands it to encode, and clear empties the
 * cache so later lookups query again.
 */
package com.miralin.flyylink

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * Names and photos for phone numbers.
 * Every lookup is cached, misses included.
 */
object Contacts {
    data class Contact(val name: String?, val photo: Uri?)

    private val cache = ConcurrentHashMap<String, Contact>()

    fun lookup(context: Context, number: String): Contact {
        /**
         * A blank number returns an empty contact at once, with no query and no cache entry.
         */
        if (number.isBlank()) return Contact(null, null)
        cache[number]?.let { return it }

        // Not cached, so a later grant of the permission takes effect.
        if (
            context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return Contact(null, null)
        }

        /**
         * The number is encoded as a single path segment, so characters such as spaces or a plus
         * sign stay inside it.
         */
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number),
        )

        /**
         * A thrown query error, a null cursor and no matching row all become an empty contact,
         * which is still cached below.
         */
        val contact = runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                ),
                null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    Contact(
                        name = cursor.getString(0),
                        photo = cursor.getString(1)?.let(Uri::parse),
                    )
                } else null
            }
        }.getOrNull() ?: Contact(null, null)

        cache[number] = contact
        return contact
    }

    fun name(context: Context, number: String): String? =
        lookup(context, number).name

    /** The photo, scaled down and Base64-encoded; `null` when there is no photo
     *  or it can't be read. */
    fun photoBase64(context: Context, number: String): String? {
        val photo = lookup(context, number).photo ?: return null
        // Any exception from opening or decoding the photo yields null instead of propagating.
        return runCatching {
            context.contentResolver.openInputStream(photo)?.use { stream ->
                BitmapFactory.decodeStream(stream)?.let { encode(it) }
            }
        }.getOrDefault(null)
    }

    fun encode(bitmap: Bitmap, size: Int = 160): String {
        // Scale is capped at 1 so small images are never enlarged; for 640x320 with size 160 it is
        // 0.25, giving 160x80.
        val scale = minOf(1f, size.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            // Each side is kept at least one pixel, since a very thin image could otherwise round
            // its short side to zero.
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
        // NO_WRAP keeps the encoded text on one line with no inserted line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    fun clear() = cache.clear()
}
