/*
 * Converts a device's identity to and from a "kdeconnect.identity" packet. toPacket writes every
 * field, with the capability sets sorted, and announcement sends that same packet with both sets
 * emptied. fromPacket rejects a wrong type or a deviceId outside ID_PATTERN with
 * ProtocolException. It then sanitizes the name and fills in defaults for missing fields: version
 * 0 and DESKTOP type.
 */
package com.miralin.flyylink.protocol

import java.util.UUID

/**
 * The announceable facts about this device.
 */
data class DeviceIdentity(
    val deviceId: String,
    val deviceName: String,
    val deviceType: DeviceType,
    val protocolVersion: Int = PROTOCOL_VERSION,
    val incomingCapabilities: Set<String> = Capabilities.all,
    val outgoingCapabilities: Set<String> = Capabilities.all,
    val tcpPort: Int? = null,
) {
    /**
     * This device's identity packet with both capability sets left empty.
     */
    fun announcement(): NetworkPacket = copy(incomingCapabilities = emptySet(), outgoingCapabilities = emptySet())
        .toPacket()

    /**
     * The full identity packet, capabilities sorted.
     */
    fun toPacket(): NetworkPacket = NetworkPacket(
        type = "kdeconnect.identity",
        body = NetworkPacket.body(
            "deviceId" to deviceId,
            "deviceName" to deviceName,
            "deviceType" to deviceType.wire,
            "protocolVersion" to protocolVersion,
            "incomingCapabilities" to incomingCapabilities.sorted(),
            "outgoingCapabilities" to outgoingCapabilities.sorted(),
            "tcpPort" to tcpPort,
        ),
    )

    companion object {
        /** Accepted device ids: 32 to 38 alphanumerics or underscores. */
        private val ID_PATTERN = Regex("""^[a-zA-Z0-9_]{32,38}$""")

        // A random UUID minus its four dashes is 32 hex characters, exactly the lower bound of
        // ID_PATTERN, so fresh ids always pass isValidDeviceId.
        fun newDeviceId(): String = UUID.randomUUID().toString().replace("-", "")

        fun isValidDeviceId(id: String): Boolean = ID_PATTERN.matches(id)

        /**
         * Treats the name as untrusted input: strips quotes, brackets and
         * punctuation, trims it, bounds the length, and never lets an empty name
         * through.
         */
        fun sanitizeName(name: String): String {
            // Characters are removed before trimming and the 32-character cut comes last, so "
            // (Bob)!  " becomes "Bob".
            val stripped = name.replace(NAME_FORBIDDEN, "")
                .trim()
                .take(32)
            // A name made only of forbidden characters or spaces, such as "?!", ends up as
            // "Android".
            return stripped.ifEmpty { "Android" }
        }

        private val NAME_FORBIDDEN = Regex("""["',;:.!?()\[\]<>]""")

        fun fromPacket(packet: NetworkPacket): DeviceIdentity {
            if (packet.type != "kdeconnect.identity") {
                throw ProtocolException("not an identity packet: ${packet.type}")
            }
            val id = packet.string("deviceId")
                ?: throw ProtocolException("missing deviceId")
            if (!isValidDeviceId(id)) {
                throw ProtocolException("invalid deviceId")
            }
            // A missing deviceName becomes "", which sanitizeName then turns into "Android";
            // tcpPort stays null when absent.
            return DeviceIdentity(
                deviceId = id,
                deviceName = sanitizeName(packet.string("deviceName") ?: ""),
                deviceType = DeviceType.fromWire(packet.string("deviceType")),
                protocolVersion = packet.int("protocolVersion") ?: 0,
                incomingCapabilities = packet.stringList("incomingCapabilities").toSet(),
                outgoingCapabilities = packet.stringList("outgoingCapabilities").toSet(),
                tcpPort = packet.int("tcpPort"),
            )
        }
    }
}
