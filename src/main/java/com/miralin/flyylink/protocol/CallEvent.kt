package com.miralin.flyylink.protocol

/**
 * Call-state event, identified on the wire by its [wire] string.
 */
enum class CallEvent(val wire: String) {
    RINGING("ringing"),
    TALKING("talking"),
    /**
     * The wire value "missedCall" differs from the constant name, so parse only through fromWire.
     */
    MISSED("missedCall");

    companion object {
        fun fromWire(wire: String?): CallEvent? = entries.firstOrNull { it.wire == wire }
    }
}
