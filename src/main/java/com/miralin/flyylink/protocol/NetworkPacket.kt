/*
 * Converts packets to and from their newline-terminated JSON wire form. serialize writes id, type
 * and body, then payloadSize and payloadTransferInfo only when set. parse reverses this: it
 * rejects input that is not a JSON object or lacks a type, and falls back to defaults for the
 * other fields. The typed accessors read single body fields and return null on a type mismatch.
 * The companion's body builder produces the JsonObject that request helpers pass to the
 * constructor.
 */
package com.miralin.flyylink.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * A KDE Connect network packet.
 *
 * Wire format: JSON followed by a single `\n` line delimiter.
 * ```
 * {"id":1700000000000,"type":"kdeconnect.identity","body":{...},"payloadSize":123,"payloadTransferInfo":{"port":1739}}\n
 * ```
 * `payloadSize` and `payloadTransferInfo` are optional.
 */
data class NetworkPacket(
    val type: String,
    val body: JsonObject = JsonObject(emptyMap()),
    val id: Long = System.currentTimeMillis(),
    val payloadSize: Long? = null,
    val payloadTransferInfo: JsonObject? = null,
) {
    /** Serializes to the wire format: compact JSON + trailing newline. */
    fun serialize(): String = buildJsonObject {
        put("id", id)
        put("type", type)
        put("body", body)
        // Null optional fields are left out of the object entirely rather than written as JSON
        // null.
        if (payloadSize != null) put("payloadSize", payloadSize)
        if (payloadTransferInfo != null) put("payloadTransferInfo", payloadTransferInfo)
    }.toString() + "\n"

    // Convenience accessors (return null when the field is missing or the wrong type).
    fun string(key: String): String? = (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    fun int(key: String): Int? = (body[key] as? JsonPrimitive)?.intOrNull
    fun long(key: String): Long? = (body[key] as? JsonPrimitive)?.longOrNull
    fun bool(key: String): Boolean? = (body[key] as? JsonPrimitive)?.booleanOrNull
    /**
     * Quoted values are excluded here, so a body of {"v":"1.5"} gives null while {"v":1.5} gives
     * 1.5.
     */
    fun double(key: String): Double? = ((body[key] as? JsonPrimitive)?.takeUnless { it.isString })?.content?.toDoubleOrNull()
    fun stringList(key: String): List<String> =
        (body[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    /**
     * Null when there is no transfer info, or when its port field is absent or not an integer.
     */
    val payloadPort: Int? get() = (payloadTransferInfo?.get("port") as? JsonPrimitive)?.intOrNull

    companion object {
        /** Parses one wire line (JSON, optional trailing newline) into a [NetworkPacket]. */
        @Throws(ProtocolException::class)
        fun parse(line: String): NetworkPacket {
            val root = try {
                Json.parseToJsonElement(line.trim()) as? JsonObject
                    ?: throw ProtocolException("packet is not an object")
            } catch (e: ProtocolException) {
                throw e
            } catch (e: Exception) {
                throw ProtocolException("invalid JSON: ${e.message}")
            }
            // Any primitive is accepted as the type, so a numeric type becomes its text form.
            val type = (root["type"] as? JsonPrimitive)?.content
                ?: throw ProtocolException("missing type")
            return NetworkPacket(
                type = type,
                id = (root["id"] as? JsonPrimitive)?.longOrNull
                    ?: (root["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L,
                body = root["body"] as? JsonObject ?: JsonObject(emptyMap()),
                payloadSize = (root["payloadSize"] as? JsonPrimitive)?.longOrNull,
                payloadTransferInfo = root["payloadTransferInfo"] as? JsonObject,
            )
        }

        /** Builds a body object from key/value pairs (String, Number, Boolean, JsonElement or Collection values). */
        fun body(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
            pairs.forEach { (k, v) ->
                when (v) {
                    // Null values are skipped, so the key is absent from the body rather than set
                    // to JSON null.
                    null -> Unit
                    is String -> put(k, v)
                    is Number -> put(k, v)
                    is Boolean -> put(k, v)
                    is JsonElement -> put(k, v)
                    is Collection<*> -> put(k, JsonArray(v.map { JsonPrimitive("$it") }))
                    else -> throw IllegalArgumentException("unsupported body value for $k")
                }
            }
        }
    }
}
