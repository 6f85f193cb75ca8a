package com.miralin.flyylink.protocol

/**
 * kdeconnect.battery: the device's charge. [charge] is a percentage, [isCharging] its own flag (not derived from the
 * level), [isLow] the low-battery threshold event.
 */
data class BatteryStatus(
    val charge: Int,
    val isCharging: Boolean,
    val isLow: Boolean = false,
) {
    /**
     * isLow goes out as thresholdEvent 1, and everything else as 0.
     */
    fun toPacket(): NetworkPacket =
        NetworkPacket(
            "kdeconnect.battery",
            NetworkPacket.body(
                "currentCharge" to charge,
                "isCharging" to isCharging,
                "thresholdEvent" to if (isLow) THRESHOLD_LOW else THRESHOLD_NONE,
            ),
        )

    /**
     * With of(), 15% not charging is low, 16% is not, and 10% while charging is not.
     */
    companion object {
        /** The level at or under which a battery that is not charging counts as low. */
        const val LOW_LEVEL = 15

        // fromPacket treats any thresholdEvent other than 1 as not low, including a missing one.
        private const val THRESHOLD_NONE = 0
        private const val THRESHOLD_LOW = 1

        /** A battery that is not charging and sits at or under [LOW_LEVEL] is reported as low. */
        fun of(charge: Int, isCharging: Boolean): BatteryStatus =
            BatteryStatus(charge, isCharging, isLow = !isCharging && charge <= LOW_LEVEL)

        /** The device's battery, or null for another packet type or a report with no charge in it. */
        fun fromPacket(packet: NetworkPacket): BatteryStatus? {
            if (packet.type != "kdeconnect.battery") return null
            // Without currentCharge there is nothing to show, so the whole report is dropped. A
            // missing isCharging reads as not charging.
            val charge = packet.int("currentCharge") ?: return null
            return BatteryStatus(
                charge = charge,
                isCharging = packet.bool("isCharging") ?: false,
                isLow = packet.int("thresholdEvent") == THRESHOLD_LOW,
            )
        }

        /** Asks the other side for its battery. */
        fun request(): NetworkPacket = NetworkPacket("kdeconnect.battery.request", NetworkPacket.body("request" to true))
    }
}
