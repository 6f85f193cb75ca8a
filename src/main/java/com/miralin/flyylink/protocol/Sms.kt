/*
 * Builds and parses the SMS packets that carry message lists, conversation requests and send
 * requests. Each builder wraps a fixed type string and a body in a NetworkPacket. Each parser
 * first checks that type and returns null on a mismatch, and conversationRequest and sendRequest
 * also return null when a required field is absent.
 */
package com.miralin.flyylink.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object Sms {
    fun messagesPacket(messages: List<SmsMessage>): NetworkPacket =
        NetworkPacket("kdeconnect.sms.messages", buildJsonObject {
            put("version", 2)
            put("messages", JsonArray(messages.map { it.toJson() }))
        })

    fun messages(packet: NetworkPacket): List<SmsMessage>? {
        if (packet.type != "kdeconnect.sms.messages") return null
        // A missing or non-array messages field gives an empty list, and any entry that is not an
        // object, or for which fromJson gives null, is dropped.
        return (packet.body["messages"] as? JsonArray).orEmpty().mapNotNull {
            (it as? JsonObject)?.let { json -> SmsMessage.fromJson(json) }
        }
    }

    fun requestConversations(): NetworkPacket =
        NetworkPacket("kdeconnect.sms.request_conversations", NetworkPacket.body())

    fun requestConversation(
        threadId: Long,
        before: Long? = null,
        count: Int = 50,
    ): NetworkPacket = NetworkPacket(
        "kdeconnect.sms.request_conversation",
        NetworkPacket.body(
            "threadID" to threadId,
            "rangeStartTimestamp" to before,
            "numberToRequest" to count,
        ),
    )

    fun conversationRequest(packet: NetworkPacket): ConversationRequest? {
        if (packet.type != "kdeconnect.sms.request_conversation") return null
        val threadId = packet.long("threadID") ?: return null
        // A zero or negative timestamp is treated as absent, so 0 becomes null.
        val before = packet.long("rangeStartTimestamp")?.takeIf { it > 0L }
        // The count stays null when numberToRequest is missing or not numeric.
        return ConversationRequest(threadId, before, packet.int("numberToRequest"))
    }

    fun send(
        addresses: List<String>,
        body: String,
        subscriptionId: Int? = null,
    ): NetworkPacket = NetworkPacket(
        "kdeconnect.sms.request",
        buildJsonObject {
            put("version", 2)
            put("messageBody", body)
            put(
                "addresses",
                buildJsonArray {
                    addresses.forEach { address ->
                        add(buildJsonObject { put("address", address) })
                    }
                },
            )
            // subID is written only when a subscription is given.
            subscriptionId?.let { put("subID", it) }
        },
    )

    fun sendRequest(packet: NetworkPacket): SendRequest? {
        if (packet.type != "kdeconnect.sms.request") return null
        val body = packet.string("messageBody") ?: return null
        // Non-object entries and entries without a string address are skipped, so an array whose
        // entries all fail gives an empty list rather than the phoneNumber fallback.
        val addresses = (packet.body["addresses"] as? JsonArray)
            ?.mapNotNull { (it as? JsonObject)?.string("address") }
        // Without an addresses array, fall back to a single phoneNumber field.
        val targets = addresses ?: listOfNotNull(packet.string("phoneNumber"))
        // A request with no recipient at all is rejected.
        if (targets.isEmpty()) return null
        return SendRequest(targets, body, packet.int("subID"))
    }

    data class SendRequest(
        val addresses: List<String>,
        val body: String,
        val subscriptionId: Int?,
    )

    data class ConversationRequest(
        val threadId: Long,
        val before: Long?,
        val count: Int?,
    )
}
