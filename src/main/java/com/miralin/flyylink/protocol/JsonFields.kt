/*
 * Reads typed values from JSON objects leniently, returning null instead of throwing when a key is
 * missing, holds an object or array, or has a value of the wrong kind.
 */
package com.miralin.flyylink.protocol

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

internal fun JsonObject.string(key: String): String? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    // Only quoted JSON strings count here, so a number or boolean value gives null even though it
    // has text content.
    return if (primitive.isString) primitive.content else null
}

internal fun JsonObject.long(key: String): Long? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    // Tries the numeric reading first and then parses the raw content, so a quoted "42" still
    // gives 42, while a value outside the Long range gives null.
    return primitive.longOrNull ?: primitive.content.toLongOrNull()
}

internal fun JsonObject.int(key: String): Int? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    return primitive.intOrNull ?: primitive.content.toIntOrNull()
}

internal fun JsonObject.bool(key: String): Boolean? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    return primitive.booleanOrNull
}

internal fun JsonArray?.orEmpty(): List<JsonElement> = this ?: emptyList()
