package com.miralin.flyylink.protocol

/**
 * `flyylink.location` — the paired phone's location.
 *
 * The phone is asked for a fix with the packet from [PhoneLocation.request].
 */
public data class PhoneLocation(
    val latitude: Double,
    val longitude: Double,
    /** Accuracy as reported; 0.0 when the packet carries none. */
    val accuracy: Double,
    /** Fix time; 0 when the packet carries none. */
    val time: Long,
) {
    /**
     * All four fields are always written, so fromPacket returns an equal value for in-range
     * coordinates.
     */
    public fun toPacket(): NetworkPacket =
        NetworkPacket(
            "flyylink.location",
            NetworkPacket.body(
                "latitude" to latitude,
                "longitude" to longitude,
                "accuracy" to accuracy,
                "time" to time,
            ),
        )

    public companion object {
        /** The empty packet that asks the phone for a fix. */
        public fun request(): NetworkPacket =
            NetworkPacket("flyylink.location.request")

        /**
         * Reads a location packet, or null for any other type or a packet
         * without in-range coordinates.
         */
        public fun fromPacket(packet: NetworkPacket): PhoneLocation? {
            if (packet.type != "flyylink.location") return null
            // The bounds are inclusive. An absent or out-of-range value discards the whole packet
            // instead of clamping it.
            val latitude = packet.double("latitude")?.takeIf { it in -90.0..90.0 } ?: return null
            val longitude = packet.double("longitude")?.takeIf { it in -180.0..180.0 } ?: return null
            // Absent accuracy or time becomes 0, which cannot be told apart from a reported 0.
            return PhoneLocation(
                latitude = latitude,
                longitude = longitude,
                accuracy = packet.double("accuracy") ?: 0.0,
                time = packet.long("time") ?: 0,
            )
        }
    }
}
