package com.miralin.flyylink.protocol

/**
 * Call state and call actions: a call's state change is reported on kdeconnect's telephony wire, and actions on the
 * call travel back as Flyylink call requests.
 */
object Call {
    /**
     * One call-state change. [number] is the remote party; [contactName] is the address-book name behind it, [photo]
     * its thumbnail.
     */
    fun event(
        event: CallEvent,
        number: String,
        contactName: String? = null,
        photo: String? = null,
    ): NetworkPacket =
        NetworkPacket(
            "kdeconnect.telephony",
            NetworkPacket.body(
                "event" to event.wire,
                "phoneNumber" to number,
                "contactName" to contactName,
                "phoneThumbnail" to photo,
            ),
        )

    /** The call is over: a ringing report with isCancel set. */
    fun ended(number: String): NetworkPacket =
        NetworkPacket(
            "kdeconnect.telephony",
            NetworkPacket.body("event" to CallEvent.RINGING.wire, "phoneNumber" to number, "isCancel" to true),
        )

    /** A telephony packet read back: what is calling, in kdeconnect's own vocabulary. */
    data class State(
        val event: CallEvent,
        val number: String,
        val contactName: String?,
        val photo: String?,
        /** kdeconnect's isCancel. */
        val ended: Boolean,
    )

    /** Null for anything that is not a telephony report this build knows: another plugin's traffic, unknown events. */
    fun state(packet: NetworkPacket): State? {
        // Telephony and call requests use separate packet types, so each parser turns away the
        // other's packets.
        if (packet.type != "kdeconnect.telephony") return null
        // An event string this build does not recognise yields null rather than a guessed state.
        val event = CallEvent.fromWire(packet.string("event")) ?: return null
        // A missing number becomes "". Empty name or thumbnail strings become null, so callers
        // only need a null check. A missing isCancel means the call is not ended.
        return State(
            event = event,
            number = packet.string("phoneNumber").orEmpty(),
            contactName = packet.string("contactName")?.takeIf { it.isNotEmpty() },
            photo = packet.string("phoneThumbnail")?.takeIf { it.isNotEmpty() },
            ended = packet.bool("isCancel") == true,
        )
    }

    /**
     * A request for the phone, and what it asks for. [DIAL] needs a [number] to call; the other actions carry none.
     */
    data class Request(val action: Action, val number: String? = null)

    enum class Action(val wire: String) {
        ANSWER("answer"),
        DECLINE("decline"),
        HANG_UP("hangUp"),
        MUTE("mute"),
        UNMUTE("unmute"),
        DIAL("dial"),
        ;

        companion object {
            /**
             * Exact, case-sensitive match on the wire string. Null or an unknown value gives null.
             */
            fun fromWire(wire: String?): Action? = entries.firstOrNull { it.wire == wire }
        }
    }

    fun answer(): NetworkPacket = request(Request(Action.ANSWER))

    fun decline(): NetworkPacket = request(Request(Action.DECLINE))

    fun hangUp(): NetworkPacket = request(Request(Action.HANG_UP))

    /**
     * mute(false) sends UNMUTE and never MUTE with a flag.
     */
    fun mute(muted: Boolean): NetworkPacket = request(Request(if (muted) Action.MUTE else Action.UNMUTE))

    fun dial(number: String): NetworkPacket = request(Request(Action.DIAL, number))

    fun request(request: Request): NetworkPacket =
        NetworkPacket(
            "flyylink.call.request",
            NetworkPacket.body("action" to request.action.wire, "number" to request.number),
        )

    /** A dial with nowhere to call, or an action this build does not know, is not a request it acts on. */
    fun request(packet: NetworkPacket): Request? {
        if (packet.type != "flyylink.call.request") return null
        val action = Action.fromWire(packet.string("action")) ?: return null
        // A blank number counts as none. A non-dial action keeps a number only when it is not
        // blank.
        val number = packet.string("number")?.takeIf { it.isNotBlank() }
        // Only DIAL requires a number. "  " or an absent number makes the packet ignored.
        if (action == Action.DIAL && number == null) return null
        return Request(action, number)
    }
}
