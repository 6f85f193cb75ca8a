package com.miralin.flyylink.protocol

import kotlin.math.abs

/**
 * A typed model of the `flyylink.input` packet a peer sends to drive the machine that has been
 * handed control.
 */
sealed class RemoteInput {

    /** Begin controlling this device, the cursor appearing at [position] along [edge]. */
    data class Enter(
        val edge: ScreenEdge,
        /** Where along [edge] the cursor crossed, `0.0`–`1.0`. */
        val position: Double,
        /** `macos`, `windows`, or empty when the sender did not say. */
        val platform: String,
    ) : RemoteInput()

    /** Hand control back, the cursor leaving at [position] along [edge]. */
    data class Leave(
        val edge: ScreenEdge,
        val position: Double,
    ) : RemoteInput()

    /** Let go of control. */
    data object Release : RemoteInput()

    /** Move the cursor by `dx`/`dy` pixels from its current position. */
    data class Move(val dx: Double, val dy: Double) : RemoteInput()

    /** Move the cursor to a position as a `0.0`–`1.0` fraction of the machine being controlled. */
    data class MoveTo(val x: Double, val y: Double) : RemoteInput()

    /** Press or release a mouse button. */
    data class Button(val button: MouseButton, val down: Boolean) : RemoteInput()

    /** Scroll by `dx`/`dy`. */
    data class Scroll(val dx: Double, val dy: Double) : RemoteInput()

    /** Press or release a key, by its code. */
    data class Key(val code: String, val down: Boolean) : RemoteInput()

    enum class MouseButton(val wire: String) {
        /**
         * The `wire` strings are what peers send and expect, so changing one breaks parsing on the
         * other side.
         */
        LEFT("left"),
        RIGHT("right"),
        MIDDLE("middle");

        companion object {
            /**
             * A `null` or unknown name gives `null`, which makes [fromPacket] drop the whole
             * `button` packet.
             */
            fun fromWire(value: String?): MouseButton? =
                entries.firstOrNull { it.wire == value }
        }
    }

    /**
     * Action names and keys here must match those read in [fromPacket], or a packet will not parse
     * back. Ranges are not checked here, so a [Move] with `dx` 20000 is written but rejected on
     * reading.
     */
    fun toPacket(): NetworkPacket {
        val body = when (this) {
            is Enter -> NetworkPacket.body(
                "action" to "enter",
                "edge" to edge.wire,
                "position" to position,
                "platform" to platform,
            )

            is Leave -> NetworkPacket.body(
                "action" to "leave",
                "edge" to edge.wire,
                "position" to position,
            )

            // [Release] is a single object, so it is matched by equality and carries only the
            // action.
            Release -> NetworkPacket.body("action" to "release")

            is Move -> NetworkPacket.body(
                "action" to "move",
                "dx" to dx,
                "dy" to dy,
            )

            is MoveTo -> NetworkPacket.body(
                "action" to "moveTo",
                "x" to x,
                "y" to y,
            )

            is Button -> NetworkPacket.body(
                "action" to "button",
                "button" to button.wire,
                "down" to down,
            )

            is Scroll -> NetworkPacket.body(
                "action" to "scroll",
                "dx" to dx,
                "dy" to dy,
            )

            is Key -> NetworkPacket.body(
                "action" to "key",
                "code" to code,
                "down" to down,
            )
        }
        // This type must equal the one [fromPacket] checks, or the packet is ignored on arrival.
        return NetworkPacket("flyylink.input", body)
    }

    companion object {
        /** The `platform` names an [Enter] may carry. */
        const val MACOS = "macos"

        /**
         * [fromPacket] does not check `platform` against these; any other string is kept as sent.
         */
        const val WINDOWS = "windows"

        /** A value within `0.0`–`1.0`, or `null`. */
        private fun fractionOf(packet: NetworkPacket, key: String): Double? =
            packet.double(key)?.takeIf { it in 0.0..1.0 }

        /** Bound on a single [Move]/[Scroll] step. */
        private const val MAX_STEP = 10_000.0

        /** A relative step, finite and no larger than [MAX_STEP]. */
        private fun stepOf(packet: NetworkPacket, key: String): Double? =
            packet.double(key)?.takeIf { it.isFinite() && abs(it) <= MAX_STEP }

        /** Parses a packet, or returns `null` when it is not one this understands. */
        fun fromPacket(packet: NetworkPacket): RemoteInput? {
            // Checked first so that packets of other types are never read as input.
            if (packet.type != "flyylink.input") return null
            // Any missing or out-of-range field, or an unknown action, turns the whole packet into
            // `null` rather than a partial input. A `position` of 1.2, or NaN (which is never
            // within `0.0..1.0`), rejects an [Enter].
            return when (packet.string("action")) {
                "enter" -> Enter(
                    edge = ScreenEdge.fromWire(packet.string("edge")) ?: return null,
                    position = fractionOf(packet, "position") ?: return null,
                    platform = packet.string("platform").orEmpty(),
                )

                "leave" -> Leave(
                    edge = ScreenEdge.fromWire(packet.string("edge")) ?: return null,
                    position = fractionOf(packet, "position") ?: return null,
                )

                "release" -> Release

                "move" -> Move(
                    dx = stepOf(packet, "dx") ?: return null,
                    dy = stepOf(packet, "dy") ?: return null,
                )

                "moveTo" -> MoveTo(
                    x = fractionOf(packet, "x") ?: return null,
                    y = fractionOf(packet, "y") ?: return null,
                )

                "button" -> Button(
                    button = MouseButton.fromWire(packet.string("button")) ?: return null,
                    down = packet.bool("down") ?: return null,
                )

                "scroll" -> Scroll(
                    dx = stepOf(packet, "dx") ?: return null,
                    dy = stepOf(packet, "dy") ?: return null,
                )

                "key" -> Key(
                    // Only codes listed in KeyCodes.all are accepted.
                    code = packet.string("code")?.takeIf { it in KeyCodes.all } ?: return null,
                    down = packet.bool("down") ?: return null,
                )

                else -> null
            }
        }
    }
}
