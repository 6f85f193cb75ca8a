package com.miralin.flyylink.protocol

/**
 * What kind of device this looks like to a peer.
 */
enum class DeviceType(val wire: String) {
    DESKTOP("desktop"),
    LAPTOP("laptop"),
    PHONE("phone"),
    TABLET("tablet"),
    TV("tv"),
    ;

    val isComputer: Boolean get() = this == DESKTOP || this == LAPTOP

    /**
     * TABLET counts as a phone here, so a phone and a tablet never pair.
     */
    val isPhone: Boolean get() = this == PHONE || this == TABLET

    /**
     * Whether this pairs with [other] at all: two phones or tablets never pair,
     * everything else does.
     */
    fun pairsWith(other: DeviceType): Boolean = !(isPhone && other.isPhone)

    companion object {
        // An unknown or null value falls back to DESKTOP.
        fun fromWire(value: String?): DeviceType = entries.firstOrNull { it.wire == value } ?: DESKTOP
    }
}
