package com.miralin.flyylink.protocol

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject

/**
 * One phone notification on the wire, sent as a `kdeconnect.notification` packet.
 *
 * The icon itself is not part of the packet: [toPacket] carries only its MD5
 * ([iconHash]) as `payloadHash`.
 */
data class PhoneNotification(
    val id: String,
    val appName: String,
    val title: String,
    val text: String,
    val time: Long,
    val isClearable: Boolean = true,
    val replyId: String? = null,
    val silent: Boolean = false,
    /** Lowercase hex MD5 of the notification's icon bytes, see [Companion.iconHash]. */
    val iconHash: String? = null,
    /** Labels of the notification's action buttons; omitted from the packet when empty. */
    val actions: List<String> = emptyList(),
) {
    fun toPacket(): NetworkPacket {
        // Joins only the non-empty parts, so title "Mail" with text "" gives "Mail", not "Mail: ".
        val ticker = listOf(title, text).filter { it.isNotEmpty() }.joinToString(": ")
        return NetworkPacket(
            "kdeconnect.notification",
            NetworkPacket.body(
                "id" to id,
                "appName" to appName,
                "title" to title,
                "text" to text,
                "ticker" to ticker,
                "time" to time.toString(),
                "isClearable" to isClearable,
                "requestReplyId" to replyId,
                "silent" to silent,
                "payloadHash" to iconHash,
                "actions" to actions.ifEmpty { null },
            ),
        )
    }

    companion object {
        /** Lowercase hex MD5 of the given icon bytes. */
        fun iconHash(icon: ByteArray): String = MessageDigest.getInstance("MD5")
            .digest(icon)
            .joinToString("") { "%02x".format(it) }

        /** Packet telling the other side that notification [id] was removed. */
        fun cancelPacket(id: String): NetworkPacket = NetworkPacket(
            "kdeconnect.notification",
            NetworkPacket.body("id" to id, "isCancel" to true),
        )

        /**
         * Reads the id of a notification-cancellation packet ([cancelPacket]'s shape) — null
         * for anything else.
         */
        fun cancelledId(packet: NetworkPacket): String? {
            if (packet.type != "kdeconnect.notification") return null
            // Only an explicit true counts; a null from bool, such as a missing key, means not a
            // cancel.
            if (packet.bool("isCancel") != true) return null
            return packet.string("id")
        }

        fun fromPacket(packet: NetworkPacket): PhoneNotification? {
            if (packet.type != "kdeconnect.notification") return null
            // Cancellations share this packet type; they are read by cancelledId, not here.
            if (packet.bool("isCancel") == true) return null
            // A packet without an id yields no notification.
            val id = packet.string("id") ?: return null
            // Lenient on input: missing text fields become "", "time" is read as a string first,
            // then as a number, else 0, and an empty requestReplyId or payloadHash becomes null,
            // matching the nulls toPacket may send.
            return PhoneNotification(
                id = id,
                appName = packet.string("appName") ?: "",
                title = packet.string("title") ?: "",
                text = packet.string("text") ?: "",
                time = packet.string("time")?.toLongOrNull() ?: packet.long("time") ?: 0L,
                isClearable = packet.bool("isClearable") ?: true,
                replyId = packet.string("requestReplyId")?.takeIf { it.isNotEmpty() },
                silent = packet.bool("silent") ?: false,
                iconHash = packet.string("payloadHash")?.takeIf { it.isNotEmpty() },
                actions = packet.stringList("actions").filter { it.isNotEmpty() },
            )
        }
    }
}
