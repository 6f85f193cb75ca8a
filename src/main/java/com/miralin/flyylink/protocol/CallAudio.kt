/*
 * Converts call-audio headset requests and status replies to and from NetworkPacket, rejecting any
 * packet whose type string does not match exactly. Building functions copy fields into a packet
 * body. Parsing functions return null on the wrong type and turn blank names into null. Request
 * parsing also needs a known action and a valid hardware address, which normalizeAddress puts into
 * one canonical form.
 */
package com.miralin.flyylink.protocol

/**
 * Builds and parses the `flyylink.callaudio.request` and `flyylink.callaudio`
 * packets used to query and pair a Bluetooth headset for call audio.
 */
object CallAudio {
    enum class Action(val wire: String) {
        STATUS("status"),
        PAIR("pair");

        companion object {
            /**
             * Matching is exact and case-sensitive, so "Pair" or null gives null.
             */
            fun fromWire(wire: String?): Action? = entries.firstOrNull { it.wire == wire }
        }
    }

    data class Request(
        val action: Action,
        val address: String,
        val name: String? = null,
    )

    data class Status(
        val bluetoothOn: Boolean,
        val allowed: Boolean,
        val paired: Boolean,
        val connected: Boolean,
        val name: String? = null,
    )

    fun request(request: Request): NetworkPacket = NetworkPacket(
        type = "flyylink.callaudio.request",
        body = NetworkPacket.body(
            "action" to request.action.wire,
            "address" to request.address,
            "name" to request.name,
        ),
    )

    /**
     * Returns null for a different packet type, an unknown action or an address that
     * normalizeAddress rejects.
     */
    fun request(packet: NetworkPacket): Request? {
        if (packet.type != "flyylink.callaudio.request") return null
        val action = Action.fromWire(packet.string("action")) ?: return null
        val address = normalizeAddress(packet.string("address")) ?: return null
        val name = packet.string("name")?.takeIf { it.isNotBlank() }
        return Request(action, address, name)
    }

    fun status(status: Status): NetworkPacket = NetworkPacket(
        type = "flyylink.callaudio",
        body = NetworkPacket.body(
            "bluetoothOn" to status.bluetoothOn,
            "allowed" to status.allowed,
            "paired" to status.paired,
            "connected" to status.connected,
            "name" to status.name,
        ),
    )

    fun status(packet: NetworkPacket): Status? {
        if (packet.type != "flyylink.callaudio") return null
        // A flag that is missing or not true becomes false, so a partly filled packet still
        // parses.
        return Status(
            bluetoothOn = packet.bool("bluetoothOn") == true,
            allowed = packet.bool("allowed") == true,
            paired = packet.bool("paired") == true,
            connected = packet.bool("connected") == true,
            name = packet.string("name")?.takeIf { it.isNotBlank() },
        )
    }

    /** Normalizes `aa:bb:cc:dd:ee:ff`, `AA-BB-CC-DD-EE-FF`, etc. when valid. */
    fun normalizeAddress(raw: String?): String? {
        // Every character that is not a letter or digit is dropped, so any separator or none
        // works: "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF".
        val cleaned = raw?.filter { it.isLetterOrDigit() }?.uppercase() ?: return null
        // Letters past F, such as G, survive the filter but fail here, as does any length other
        // than twelve.
        if (cleaned.length != 12 || cleaned.any { it !in '0'..'9' && it !in 'A'..'F' }) return null
        // "AABBCCDDEEFF" is returned as "AA:BB:CC:DD:EE:FF".
        return cleaned.chunked(2).joinToString(":")
    }
}
