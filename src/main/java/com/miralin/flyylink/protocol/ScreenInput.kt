/*
 * Models remote-control input events and converts them to and from `flyylink.screen.input`
 * packets. `toPacket` writes each subclass as a body tagged by an `action` string, and
 * `fromPacket` reads that tag back and rebuilds the matching subclass. Parsing checks every
 * coordinate with `fraction` and every key name against `keys`, and returns null as soon as any
 * check fails, so a malformed packet yields no event at all.
 */
package com.miralin.flyylink.protocol

/**
 * `flyylink.screen.input` events: remote-control touch input, text and navigation keys.
 *
 * Taps, swipes and long-presses carry their coordinates as fractions (0‥1) of the screen.
 */
sealed class ScreenInput {

    data class Tap(val x: Double, val y: Double) : ScreenInput()

    data class LongPress(val x: Double, val y: Double) : ScreenInput()

    /**
     * `durationMs` is sent under the body key `duration`, and `fromPacket` reads it back from that
     * key.
     */
    data class Swipe(val x: Double, val y: Double, val toX: Double, val toY: Double, val durationMs: Long) :
        ScreenInput()

    data class Text(val text: String) : ScreenInput()

    /**
     * The constructor accepts any string, but `fromPacket` only builds a `Key` whose name is in
     * `keys`.
     */
    data class Key(val key: String, val select: Boolean = false) : ScreenInput()

    fun toPacket(): NetworkPacket {
        val body = when (this) {
            is Tap -> NetworkPacket.body("action" to "tap", "x" to x, "y" to y)
            is LongPress -> NetworkPacket.body("action" to "longPress", "x" to x, "y" to y)
            is Swipe -> NetworkPacket.body(
                "action" to "swipe",
                "x" to x,
                "y" to y,
                "toX" to toX,
                "toY" to toY,
                "duration" to durationMs,
            )

            is Text -> NetworkPacket.body("action" to "text", "text" to text)
            is Key -> if (select) {
                // `select` is written only when true, so an ordinary key press carries no such
                // field and `fromPacket` reads its absence as false.
                NetworkPacket.body("action" to "key", "key" to key, "select" to true)
            } else {
                NetworkPacket.body("action" to "key", "key" to key)
            }
        }
        /**
         * This type string must match the check at the top of `fromPacket`, or the packet is not
         * recognised there.
         */
        return NetworkPacket("flyylink.screen.input", body)
    }

    companion object {
        const val BACK = "back"
        const val HOME = "home"
        const val RECENTS = "recents"
        const val NOTIFICATIONS = "notifications"
        const val ENTER = "enter"
        const val DELETE = "delete"
        const val DELETE_FORWARD = "deleteForward"
        const val DELETE_WORD = "deleteWord"
        const val TAB = "tab"
        const val LEFT = "left"
        const val RIGHT = "right"
        const val UP = "up"
        const val DOWN = "down"
        const val WORD_LEFT = "wordLeft"
        const val WORD_RIGHT = "wordRight"
        const val LINE_START = "lineStart"
        const val LINE_END = "lineEnd"
        const val SELECT_ALL = "selectAll"
        const val COPY = "copy"
        const val CUT = "cut"

        /** The key names that are accepted; any other key is ignored. */
        val keys = setOf(
            BACK, HOME, RECENTS, NOTIFICATIONS,
            ENTER, DELETE, DELETE_FORWARD, DELETE_WORD, TAB,
            LEFT, RIGHT, UP, DOWN,
            WORD_LEFT, WORD_RIGHT, LINE_START, LINE_END,
            SELECT_ALL, COPY, CUT,
        )

        /**
         * Parses an injected-event packet; null if it isn't one. Fraction coordinates
         * outside 0‥1 and unknown actions/keys are dropped rather than injected.
         */
        fun fromPacket(packet: NetworkPacket): ScreenInput? {
            if (packet.type != "flyylink.screen.input") return null
            // A missing `action` falls through to the `else` branch and gives null.
            return when (packet.string("action")) {
                "tap" -> {
                    // If either coordinate is missing or out of range, the elvis `return` leaves
                    // `fromPacket` with null instead of building an event.
                    val x = fraction(packet, "x") ?: return null
                    val y = fraction(packet, "y") ?: return null
                    Tap(x, y)
                }

                "longPress" -> {
                    val x = fraction(packet, "x") ?: return null
                    val y = fraction(packet, "y") ?: return null
                    LongPress(x, y)
                }

                "swipe" -> {
                    val x = fraction(packet, "x") ?: return null
                    val y = fraction(packet, "y") ?: return null
                    val toX = fraction(packet, "toX") ?: return null
                    val toY = fraction(packet, "toY") ?: return null
                    // A missing duration defaults to 200 ms, and any value is clamped to 10‥5000,
                    // so 9000 becomes 5000 and 0 becomes 10.
                    Swipe(x, y, toX, toY, (packet.long("duration") ?: 200L).coerceIn(10L, 5000L))
                }

                "text" -> packet.string("text")?.takeIf { it.isNotEmpty() }?.let(::Text)
                "key" -> packet.string("key")?.takeIf { it in keys }
                    ?.let { Key(it, packet.bool("select") ?: false) }

                else -> null
            }
        }

        /**
         * Gives null for an absent value and for one outside the closed range 0.0‥1.0. Both
         * endpoints are kept, while 1.2 or -0.1 is rejected.
         */
        private fun fraction(packet: NetworkPacket, key: String): Double? {
            val v = packet.double(key) ?: return null
            return if (v in 0.0..1.0) v else null
        }
    }
}
