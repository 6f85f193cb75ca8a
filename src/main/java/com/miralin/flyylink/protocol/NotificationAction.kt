package com.miralin.flyylink.protocol

/**
 * A request to invoke action [action] on the notification with key [id].
 */
data class NotificationAction(val id: String, val action: String) {
    companion object {
        /** Returns a [NotificationAction] for `kdeconnect.notification.action` packets, or null. */
        fun fromPacket(packet: NetworkPacket): NotificationAction? {
            if (packet.type != PacketType.NOTIFICATION_ACTION) return null
            // An empty key or action counts as missing, so no action is built with blank fields.
            val key = packet.string("key")?.takeIf { it.isNotEmpty() } ?: return null
            val action = packet.string("action")?.takeIf { it.isNotEmpty() } ?: return null
            return NotificationAction(key, action)
        }
    }
}
