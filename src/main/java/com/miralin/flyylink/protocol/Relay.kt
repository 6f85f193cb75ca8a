/*
 * Builds and opens relay envelopes: wrap nests the inner packet's type and body under "packet"
 * beside the phone's id and name, and message reverses this. Message returns null unless the outer
 * type, a non-empty phone id, the inner object and a string inner type all check out.
 */
package com.miralin.flyylink.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Wraps packets in `flyylink.relay` envelopes tagged with the phone they belong to. Only
 * allowlisted packet types are unwrapped again.
 */
object Relay {
    /**
     * Message accepts a type found in either set and does not tell the two sets apart.
     */
    val FROM_PHONE: Set<String> = setOf(
        "kdeconnect.notification",
        "kdeconnect.telephony",
    )

    val TO_PHONE: Set<String> = setOf(
        "kdeconnect.notification.request",
        "kdeconnect.notification.reply",
        "kdeconnect.notification.action",
        "flyylink.call.request",
    )

    data class Message(val phoneId: String, val phoneName: String, val packet: NetworkPacket)

    fun wrap(packet: NetworkPacket, phoneId: String, phoneName: String): NetworkPacket =
        NetworkPacket(
            "flyylink.relay",
            buildJsonObject {
                put("phoneId", phoneId)
                put("phoneName", phoneName)
                put(
                    "packet",
                    buildJsonObject {
                        put("type", packet.type)
                        put("body", packet.body)
                    },
                )
            },
        )

    fun message(packet: NetworkPacket): Message? {
        if (packet.type != "flyylink.relay") return null
        // An empty phone id counts as missing, so the whole envelope is rejected.
        val phoneId = packet.string("phoneId")?.takeIf { it.isNotEmpty() } ?: return null
        val innerPacket = packet.body["packet"] as? JsonObject ?: return null
        // Only string primitives pass, so a numeric or boolean type is refused.
        val type = (innerPacket["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return null
        if (type !in FROM_PHONE && type !in TO_PHONE) return null
        // A missing or non-object body becomes an empty object instead of rejecting the envelope.
        val body = innerPacket["body"] as? JsonObject ?: JsonObject(emptyMap())
        val phoneName = packet.string("phoneName")?.takeIf { it.isNotEmpty() } ?: "Phone"
        // The rebuilt packet takes the envelope's id, because wrap never stores the inner packet's
        // id.
        return Message(
            phoneId,
            phoneName,
            NetworkPacket(type, body, packet.id),
        )
    }
}
