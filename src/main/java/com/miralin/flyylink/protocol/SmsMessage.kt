/*
 * Converts one message to and from a JSON object. toJson writes scalar fields plus nested address
 * and attachment arrays, and fromJson reads the same keys back. fromJson returns null when the id
 * or thread id is missing, and it drops malformed array entries instead of failing.
 */
package com.miralin.flyylink.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** One SMS/MMS message and its JSON form. */
data class SmsMessage(
    val id: Long,
    val threadId: Long,
    val body: String,
    val addresses: List<SmsAddress>,
    val date: Long,
    val isIncoming: Boolean,
    val isRead: Boolean = true,
    val subscriptionId: Int? = null,
    val attachments: List<SmsAttachment> = emptyList(),
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("_id", id)
        put("thread_id", threadId)
        put("body", body)
        put("date", date)
        // fromJson treats every type other than TYPE_SENT as incoming, so a missing or unknown
        // type reads back as incoming.
        put("type", if (isIncoming) TYPE_INBOX else TYPE_SENT)
        put("read", if (isRead) 1 else 0)
        // The event is derived from the address count: zero or one address gives EVENT_TEXT, and
        // two or more give EVENT_MULTI_TARGET. fromJson never reads this key back.
        put("event", if (addresses.size > 1) EVENT_MULTI_TARGET else EVENT_TEXT)
        // The key is left out when there is no subscription, and fromJson reads its absence back
        // as null.
        subscriptionId?.let { put("sub_id", it) }
        putJsonArray("addresses") {
            addresses.forEach { address ->
                addJsonObject {
                    put("address", address.address)
                    address.name?.let { put("name", it) }
                }
            }
        }
        // The key is only written when there are attachments. fromJson turns a missing array into
        // an empty list, so a round trip keeps the same value.
        if (attachments.isNotEmpty()) {
            putJsonArray("attachments") {
                attachments.forEach { attachment ->
                    addJsonObject {
                        put("part_id", attachment.partId)
                        put("mime_type", attachment.mimeType)
                        put("unique_identifier", attachment.uniqueId)
                        attachment.thumbnail?.let { put("encoded_thumbnail", it) }
                    }
                }
            }
        }
    }

    companion object {
        const val TYPE_INBOX = 1
        const val TYPE_SENT = 2

        private const val EVENT_TEXT = 1
        private const val EVENT_MULTI_TARGET = 2

        fun fromJson(json: JsonObject): SmsMessage? {
            // Without both ids, the whole message yields null rather than a partly filled object.
            val id = json.long("_id") ?: return null
            val threadId = json.long("thread_id") ?: return null
            return SmsMessage(
                id = id,
                threadId = threadId,
                body = json.string("body").orEmpty(),
                addresses = (json["addresses"] as? JsonArray).orEmpty().mapNotNull { element ->
                    val addressJson = element as? JsonObject ?: return@mapNotNull null
                    // Array entries that are not objects or that lack an address are skipped. The
                    // name stays optional.
                    SmsAddress(addressJson.string("address") ?: return@mapNotNull null, addressJson.string("name"))
                },
                date = json.long("date") ?: 0,
                isIncoming = json.int("type") != TYPE_SENT,
                // "read" may arrive as a number or as a boolean; absence counts as read.
                isRead = json.int("read")?.let { it != 0 } ?: (json.bool("read") ?: true),
                subscriptionId = json.int("sub_id"),
                attachments = (json["attachments"] as? JsonArray).orEmpty().mapNotNull { element ->
                    val attachmentJson = element as? JsonObject ?: return@mapNotNull null
                    // An attachment without a part id is dropped. A missing mime type or unique
                    // identifier becomes an empty string.
                    SmsAttachment(
                        partId = attachmentJson.long("part_id") ?: return@mapNotNull null,
                        mimeType = attachmentJson.string("mime_type").orEmpty(),
                        uniqueId = attachmentJson.string("unique_identifier").orEmpty(),
                        thumbnail = attachmentJson.string("encoded_thumbnail"),
                    )
                },
            )
        }
    }
}
