package com.miralin.flyylink.protocol

/**
 * Client->phone notification packets.
 * kdeconnect.notification.request:
 *   {"request":true}                     -> full notification list request
 *   {"cancel":"<id>"}                    -> dismiss notification <id> on the phone
 * kdeconnect.notification.reply:
 *   {"requestReplyId":"<uuid>","message":"..."} -> reply to phone notification
 */
object NotificationRequests {
    /**
     * The phone answers with its full notification list.
     */
    fun requestAll(): NetworkPacket = NetworkPacket(
        PacketType.NOTIFICATION_REQUEST,
        NetworkPacket.body("request" to true),
    )

    /**
     * id is the phone's notification key. The phone dismisses it on its side.
     */
    fun dismiss(id: String): NetworkPacket = NetworkPacket(
        PacketType.NOTIFICATION_REQUEST,
        NetworkPacket.body("cancel" to id),
    )

    /**
     * replyId must be the requestReplyId the phone attached to the notification. message is the
     * reply text.
     */
    fun reply(replyId: String, message: String): NetworkPacket = NetworkPacket(
        PacketType.NOTIFICATION_REPLY,
        NetworkPacket.body("requestReplyId" to replyId, "message" to message),
    )

    /** Invoke the action button [action] of the phone notification with key [id]. */
    fun action(id: String, action: String): NetworkPacket = NetworkPacket(
        PacketType.NOTIFICATION_ACTION,
        NetworkPacket.body("key" to id, "action" to action),
    )
}
