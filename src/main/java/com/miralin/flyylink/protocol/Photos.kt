package com.miralin.flyylink.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Photos feed. The requester asks for items older than a cursor and the other side answers with
 * pages of [PhonePhoto] entries.
 */
object Photos {
    /** Default page size. */
    const val PAGE: Int = 40

    /** Asks for the next [count] items older than [before] (null = start). */
    fun request(before: Long? = null, count: Int = PAGE): NetworkPacket =
        NetworkPacket(
            "$PREFIX.request",
            NetworkPacket.body("before" to before, "count" to count),
        )

    data class Request(val before: Long?, val count: Int)

    fun request(packet: NetworkPacket): Request? {
        if (packet.type != "$PREFIX.request") return null
        // A zero or negative cursor counts as no cursor, so paging starts from the newest item.
        val before = packet.long("before")?.takeIf { it > 0 }
        // A missing count falls back to PAGE, and any count is clamped to 1..200, so 500 becomes
        // 200 and 0 becomes 1.
        val count = (packet.int("count") ?: PAGE).coerceIn(1, 200)
        return Request(before, count)
    }

    /** One page of photos; [more] = anything older remains. */
    fun pagePacket(photos: List<PhonePhoto>, more: Boolean): NetworkPacket =
        NetworkPacket(
            PREFIX,
            buildJsonObject {
                put("photos", JsonArray(photos.map { it.toJson() }))
                put("more", more)
            },
        )

    data class Page(val photos: List<PhonePhoto>, val more: Boolean)

    fun page(packet: NetworkPacket): Page? {
        if (packet.type != PREFIX) return null
        // Entries that are not objects, or that PhonePhoto.fromJson rejects, are dropped. A
        // missing array gives an empty page.
        val photos = (packet.body["photos"] as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.let(PhonePhoto::fromJson) } ?: emptyList()
        // A missing or non-boolean "more" reads as false, so the requester stops paging.
        return Page(photos, (packet.body["more"] as? JsonPrimitive)?.booleanOrNull ?: false)
    }

    /** Asks for the file of this item; `preview` is only sent when set. */
    fun download(id: Long, preview: Boolean = false): NetworkPacket =
        NetworkPacket(
            "$PREFIX.download",
            NetworkPacket.body("id" to id, "preview" to preview.takeIf { it }),
        )

    data class Download(val id: Long, val preview: Boolean)

    fun download(packet: NetworkPacket): Download? {
        if (packet.type != "$PREFIX.download") return null
        // Without an id there is nothing to fetch, so the packet is rejected. An absent preview
        // means false, which matches download() omitting it.
        return Download(packet.long("id") ?: return null, packet.bool("preview") ?: false)
    }

    /** Describes a file: its id, what to call it and its MIME type. */
    fun filePacket(file: File): NetworkPacket =
        NetworkPacket(
            "$PREFIX.file",
            NetworkPacket.body(
                "id" to file.id,
                "name" to file.name,
                "mimeType" to file.mimeType,
            ),
        )

    data class File(val id: Long, val name: String, val mimeType: String)

    fun file(packet: NetworkPacket): File? {
        if (packet.type != "$PREFIX.file") return null
        // Only the id is required. A missing name becomes empty, and a missing MIME type defaults
        // to image/jpeg.
        return File(
            packet.long("id") ?: return null,
            packet.string("name").orEmpty(),
            packet.string("mimeType") ?: "image/jpeg",
        )
    }

    /**
     * The bare prefix is the page packet type. The other packet types append a suffix to it.
     */
    private const val PREFIX = "flyylink.photos"
}
