/*
 * Converts one phone media item to and from a JSON object. toJson writes every field but adds
 * thumbnail only when it is set. fromJson reads leniently: it needs only a numeric id and uses
 * defaults for keys that are missing or hold the wrong type.
 */
package com.miralin.flyylink.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * One phone media item, with its JSON form ([toJson] / [fromJson]).
 * [thumbnail] is written only when it is set.
 */
data class PhonePhoto(
    val id: Long,
    val name: String,
    val date: Long,
    val mimeType: String,
    val width: Int = 0,
    val height: Int = 0,
    val size: Long = 0,
    val thumbnail: String? = null,
) {
    /**
     * Decided by the MIME prefix alone, so "video/mp4" counts and an empty mimeType does not.
     */
    val isVideo: Boolean get() = mimeType.startsWith("video/")

    fun toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("name", name)
        put("date", date)
        put("mimeType", mimeType)
        put("width", width)
        put("height", height)
        put("size", size)
        thumbnail?.let { put("thumbnail", it) }
    }

    companion object {
        /**
         * Gives null when the key is absent or holds an array or object, so fromJson treats such
         * values as missing.
         */
        private fun JsonObject.primitive(key: String): JsonPrimitive? = get(key) as? JsonPrimitive

        fun fromJson(json: JsonObject): PhonePhoto? {
            // Without a numeric id, the whole item is rejected.
            val id = json.primitive("id")?.longOrNull ?: return null
            // A missing mimeType becomes "image/jpeg", so isVideo is false. A thumbnail that is
            // not a JSON string, such as null or a number, is dropped.
            return PhonePhoto(
                id = id,
                name = json.primitive("name")?.content ?: "",
                date = json.primitive("date")?.longOrNull ?: 0L,
                mimeType = json.primitive("mimeType")?.content ?: "image/jpeg",
                width = json.primitive("width")?.intOrNull ?: 0,
                height = json.primitive("height")?.intOrNull ?: 0,
                size = json.primitive("size")?.longOrNull ?: 0L,
                thumbnail = json.primitive("thumbnail")?.takeIf { it.isString }?.content,
            )
        }
    }
}
