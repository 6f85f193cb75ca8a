package com.miralin.flyylink.protocol

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * FlyyDrop's bookkeeping. Receiving is off by default: while it is off, an ask from an unpaired
 * device is answered with an UNAVAILABLE reply. Paired devices may always ask.
 *
 * Every operation is a pure mutation that returns what, if anything, to send
 * — nothing here touches a socket.
 */
class FlyyDrop(
    private val clock: () -> Long = System::currentTimeMillis,
) : GuestAccess {
    /** Who may offer to this device. Off by default. */
    enum class Receiving {
        /** Only paired devices may offer. */
        OFF,

        /** Anyone may offer until the ten-minute window closes. */
        EVERYONE_FOR_10_MINUTES,

        /** Anyone may offer, with no time limit. */
        EVERYONE,
    }

    /** One file in an offer. */
    data class Item(val name: String, val size: Long) {
        /** The sanitised file name, as [Share.File] computes it. */
        val safeName: String get() = Share.File(name, size).safeName
    }

    /** What a remote ask resolves to: [Ask] for the user to confirm, or [Reply] to send straight back. */
    sealed interface Incoming {
        data class Ask(val offer: Offer) : Incoming
        data class Reply(val packet: NetworkPacket) : Incoming
    }

    /** The remote device's answer to our offer. */
    data class Answer(val offer: Offer, val accepted: Boolean, val reason: Reason?)

    /** One offer of files and/or text between two devices. */
    data class Offer(
        val id: String,
        val deviceId: String,
        val items: List<Item>,
        /** Text or a link sent along with the files, if any. */
        val text: String? = null,
    ) {
        val totalSize: Long get() = items.sumOf { it.size }
    }

    enum class Reason(val wire: String) {
        /** The user said no. */
        DECLINED("declined"),

        /** Receiving is off and the sender is not paired. */
        UNAVAILABLE("unavailable"),

        /** Too many pending asks, or this device already has one pending. */
        BUSY("busy");

        companion object {
            /** Unknown or missing reasons read as [DECLINED]. */
            fun fromWire(value: String?): Reason = entries.firstOrNull { it.wire == value } ?: DECLINED
        }
    }

    private var everyoneUntil: Long = 0
    private val incoming: MutableMap<String, Transfer> = LinkedHashMap()
    private val outgoing: MutableMap<String, Transfer> = LinkedHashMap()
    private var mode: Receiving = Receiving.OFF

    /** The user's current posture; a timed grant expires by its own clock. The default stance is OFF. */
    var receiving: Receiving
        /**
         * A timed grant past its end reads as OFF without changing the stored mode, so
         * receivingUntil turns null at the same moment.
         */
        @Synchronized get() = if (mode == Receiving.EVERYONE_FOR_10_MINUTES && clock() >= everyoneUntil) Receiving.OFF else mode
        @Synchronized set(value) {
            mode = value
            // the ten minutes count from when the mode is set
            everyoneUntil = clock() + EVERYONE_MS
        }

    /** When the timed grant closes — what the zone shows as a countdown, so the user knows the
     *  moment is passing. Null for an open-ended or closed posture. */
    val receivingUntil: Long?
        @Synchronized get() = if (receiving == Receiving.EVERYONE_FOR_10_MINUTES) everyoneUntil else null

    /** Restores a saved mode and the end of its timed window. */
    @Synchronized fun restore(mode: Receiving, until: Long?) {
        this.mode = mode
        // A null end becomes 0, so a restored timed mode reads as OFF at once, as does an end
        // already past.
        everyoneUntil = until ?: 0L
    }

    // ── outgoing ───────────────────────────────────────────────────────────────

    /** Start our own offer: the ask, to send now. */
    @Synchronized
    fun request(deviceId: String, items: List<Item>, text: String? = null): NetworkPacket {
        require(items.isNotEmpty() || !text.isNullOrEmpty()) { "nothing to send" }
        // Empty text is sent as no text.
        val offer = Offer(UUID.randomUUID().toString(), deviceId, items, text?.takeIf { it.isNotEmpty() })
        // Our ask stays open for 65,000 ms, 5 s longer than the 60,000 ms the receiver keeps it,
        // so an answer sent near the end of its window still finds this entry.
        outgoing[offer.id] = Transfer(offer, Stage.ASKING, expires = clock() + ASK_MS + GRACE_MS)
        return requestPacket(offer)
    }

    /** the receiving device's answer to our ask. */
    @Synchronized
    fun onResponse(deviceId: String, packet: NetworkPacket): Answer? {
        if (packet.type != "flyylink.flyydrop.response") return null
        val id = packet.string("id") ?: return null
        // the id↔sender binding: a stranger's yes must not open MY payload slots
        val transfer = outgoing[id]?.takeIf { it.matches(deviceId, Stage.ASKING) } ?: return null
        // A missing or non-true accept counts as a refusal.
        val accepted = packet.bool("accept") == true
        if (accepted) {
            transfer.stage = Stage.ACCEPTED
            transfer.expires = clock() + ACCEPTED_MS
        } else {
            outgoing.remove(id)
        }
        return Answer(
            offer = transfer.offer,
            accepted = accepted,
            reason = if (accepted) null else Reason.fromWire(packet.string("reason")),
        )
    }

    // ── incoming ───────────────────────────────────────────────────────────────

    /**
     * A remote ask arrived. An unpaired sender gets an UNAVAILABLE [Incoming.Reply] while receiving
     * is off; too many pending asks, or one already pending from the same device, get BUSY;
     * otherwise the user is asked. Malformed asks and duplicates are simply ignored.
     */
    @Synchronized
    fun onRequest(deviceId: String, packet: NetworkPacket, isPaired: Boolean): Incoming? {
        val offer = offer(deviceId, packet) ?: return null
        // A repeated id gets no reply at all, whatever the pairing or receiving state.
        if (offer.id in incoming) return null
        if (!isPaired && receiving == Receiving.OFF) {
            return Incoming.Reply(response(offer.id, Reason.UNAVAILABLE))
        }
        // Only asks still awaiting the user count; accepted transfers do not use up the three
        // slots.
        val asking = incoming.values.count { it.stage == Stage.ASKING }
        // The limit of three spans all devices, and a device with an ask pending gets BUSY for any
        // further ask.
        if (asking >= MAX_ASKING || incoming.values.any { it.stage == Stage.ASKING && it.offer.deviceId == deviceId }) {
            return Incoming.Reply(response(offer.id, Reason.BUSY))
        }
        // Incoming asks get no grace, so they close 5 s before the sender's copy.
        incoming[offer.id] = Transfer(offer, Stage.ASKING, expires = clock() + ASK_MS)
        return Incoming.Ask(offer)
    }

    /** Yes. Returns the wire answer; the caller opens the payload slots. */
    @Synchronized
    fun accept(id: String): NetworkPacket? {
        val transfer = incoming[id]?.takeIf { it.stage == Stage.ASKING } ?: return null
        transfer.stage = Stage.ACCEPTED
        transfer.expires = clock() + ACCEPTED_MS
        return NetworkPacket("flyylink.flyydrop.response", NetworkPacket.body("id" to id, "accept" to true))
    }

    /** No. Returns the wire rejection. */
    @Synchronized
    fun decline(id: String): NetworkPacket? {
        // Removes the entry in either stage, so an accepted transfer can still be declined.
        incoming.remove(id) ?: return null
        return response(id, Reason.DECLINED)
    }

    /** Drops a transfer on our side; returns the cancel to send if it was still live. */
    @Synchronized
    fun cancel(id: String): NetworkPacket? {
        // || short-circuits, so an id found among incoming transfers leaves any outgoing entry
        // with that id in place.
        if (incoming.remove(id) != null || outgoing.remove(id) != null) {
            return NetworkPacket("flyylink.flyydrop.cancel", NetworkPacket.body("id" to id))
        }
        return null
    }

    /** The other side walked away mid-dialog. A cancel from anyone but the binding device dies. */
    @Synchronized
    fun onCancel(deviceId: String, packet: NetworkPacket): Offer? {
        if (packet.type != "flyylink.flyydrop.cancel") return null
        val id = packet.string("id") ?: return null
        // Incoming is checked first; the entry must belong to the sending device or nothing is
        // removed.
        val table = listOf(incoming, outgoing).firstOrNull { it[id]?.offer?.deviceId == deviceId } ?: return null
        return table.remove(id)?.offer
    }

    /** Sweep lapsed windows; returns the offers whose DIALOGS are now dead (so the UI closes). */
    @Synchronized
    fun expire(): List<Offer> {
        val now = clock()
        // Collected before removal so every removed offer is reported; an entry whose deadline
        // equals now counts as lapsed.
        val lapsed = (incoming.values + outgoing.values).filter { it.expires <= now }.map { it.offer }
        incoming.values.removeAll { it.expires <= now }
        outgoing.values.removeAll { it.expires <= now }
        return lapsed
    }

    /** Still a live dialog? */
    @Synchronized
    fun isActive(id: String): Boolean = id in incoming || id in outgoing

    // ── guest admission for the transport ──────────────────────────────────────

    /** Share packets are admitted only for a live, accepted exchange. */
    @Synchronized
    override fun admitsIncoming(deviceId: String, packet: NetworkPacket): Boolean = when (packet.type) {
        "flyylink.flyydrop.response" -> packet.string("id")?.let { outgoing[it] }?.matches(deviceId, Stage.ASKING) == true
        "flyylink.flyydrop.request" -> true // whether to ask is decided in onRequest
        "flyylink.flyydrop.cancel" -> true
        "kdeconnect.share.request" -> take(incoming, deviceId, packet, packet.payloadSize)
        else -> false
    }

    /** The same for what we send: a yes only for an accepted ask, our own asks only while asking. */
    @Synchronized
    override fun admitsOutgoing(deviceId: String, packet: NetworkPacket): Boolean = when (packet.type) {
        "flyylink.flyydrop.response" -> packet.bool("accept") != true ||
            packet.string("id")?.let { incoming[it] }?.matches(deviceId, Stage.ACCEPTED) == true
        "flyylink.flyydrop.request" -> packet.string("id")?.let { outgoing[it] }?.matches(deviceId, Stage.ASKING) == true
        "flyylink.flyydrop.cancel" -> true
        "kdeconnect.share.request" -> take(outgoing, deviceId, packet, packet.long("totalPayloadSize"))
        else -> false
    }

    // ── settlement ─────────────────────────────────────────────────────────────

    /**
     * An accepted exchange spends its specific items one by one: a file packet must name a waiting
     * item with its exact size, a text packet must carry the offered text. Returns whether the
     * packet belongs to the exchange.
     */
    private fun take(
        table: MutableMap<String, Transfer>,
        deviceId: String,
        packet: NetworkPacket,
        size: Long?,
    ): Boolean {
        val id = packet.string(TAG) ?: return false
        val transfer = table[id]?.takeIf { it.matches(deviceId, Stage.ACCEPTED) } ?: return false
        val filename = packet.string("filename")
        // When a packet carries both, the url wins over the text.
        val text = packet.string("url") ?: packet.string("text")
        when {
            filename != null -> {
                // only a transfer from the start counts; a missing offset reads as 0
                val offset = packet.long("flyylink.offset") ?: 0L
                // Item is a data class, so removal needs both name and size to match; a missing
                // size becomes -1, which matches no non-negative size. Each packet spends one
                // item, so two identical items need two packets.
                if (offset != 0L || !transfer.waiting.remove(Item(filename, size ?: -1))) return false
            }
            // The offered text can be spent only once.
            text != null ->
                if (!transfer.textWaiting || text != transfer.offer.text) return false
                else transfer.textWaiting = false
            else -> return false
        }
        // Each accepted packet renews the hour; the last one removes the entry, so later packets
        // for this id are refused.
        if (transfer.isDone) table.remove(id) else transfer.expires = clock() + ACCEPTED_MS
        return true
    }

    private class Transfer(
        val offer: Offer,
        var stage: Stage,
        var expires: Long,
    ) {
        val waiting: MutableList<Item> = offer.items.toMutableList()
        /**
         * Empty text is turned into null before an Offer is built in request and offer, so only
         * non-empty text waits here.
         */
        var textWaiting: Boolean = offer.text != null
        val isDone: Boolean get() = waiting.isEmpty() && !textWaiting
        fun matches(deviceId: String, stage: Stage) =
            offer.deviceId == deviceId && this.stage == stage
    }

    private enum class Stage { ASKING, ACCEPTED }

    companion object {
        /** Everything riding inside the dialog is labelled with this key — see [FlyyDrop.file]. */
        const val TAG = "flyylink.flyydrop"

        /** A file share labelled with its dialog's id. */
        fun file(id: String, item: Item): NetworkPacket =
            Share.file(item.name, item.size).tag(id)

        /** A text share labelled with its dialog's id; a lone http(s) URL goes out as a link. */
        fun text(id: String, text: String): NetworkPacket {
            val link = text.matches(Regex("^https?://\\S+$", RegexOption.IGNORE_CASE))
            return (if (link) Share.link(text) else Share.text(text)).tag(id)
        }

        /** Which dialog a labelled share belongs to — null for any share that is not ours. */
        fun requestId(packet: NetworkPacket): String? = packet.string(TAG)

        /**
         * Adding to the map replaces any TAG value already in the body.
         */
        private fun NetworkPacket.tag(id: String): NetworkPacket =
            copy(body = JsonObject(body + (TAG to JsonPrimitive(id))))

        /** The ask: an array of `{name, size}`, plus the text for a text share. */
        fun requestPacket(offer: Offer): NetworkPacket = NetworkPacket(
            "flyylink.flyydrop.request",
            NetworkPacket.body(
                "id" to offer.id,
                "files" to buildJsonArray {
                    offer.items.forEach { item ->
                        add(buildJsonObject {
                            put("name", item.name)
                            put("size", item.size)
                        })
                    }
                },
                "text" to offer.text,
            ),
        )

        /** Applies the limits; null for everything that is not a well-formed ask. */
        fun offer(deviceId: String, packet: NetworkPacket): Offer? {
            if (packet.type != "flyylink.flyydrop.request") return null
            val id = packet.string("id") ?: return null
            // Ids must be 1 to 64 characters.
            if (id.isEmpty() || id.length > 64) return null
            // A missing or non-array files field reads as no files, which suits a text-only ask.
            val files = (packet.body["files"] as? JsonArray) ?: JsonArray(emptyList())
            if (files.size > MAX_ITEMS) return null
            val items = files.map { element ->
                val entry = element as? JsonObject ?: return null
                // A name sent as a JSON number or other non-string is rejected.
                val name = (entry["name"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
                if (name.isBlank()) return null
                // A quoted size is refused, and longOrNull gives null for fractions and values
                // beyond Long, so those sizes reject the ask; 0 is allowed.
                val size = (entry["size"] as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull ?: return null
                if (size < 0) return null
                Item(name, size)
            }
            val text = packet.string("text")?.takeIf { it.isNotEmpty() }
            // The limit counts characters, not bytes: at most 65,536.
            if (text != null && text.length > MAX_TEXT) return null
            if (items.isEmpty() && text == null) return null
            return Offer(id, deviceId, items, text)
        }

        private fun response(id: String, reason: Reason): NetworkPacket =
            NetworkPacket("flyylink.flyydrop.response", NetworkPacket.body("id" to id, "accept" to false, "reason" to reason.wire))

        const val MAX_ASKING = 3
        const val MAX_ITEMS = 1000
        const val MAX_TEXT = 64 * 1024
        const val ASK_MS = 60_000L
        /**
         * 3,600,000 ms, renewed by every packet spent in the exchange.
         */
        const val ACCEPTED_MS = 60 * 60_000L

        /** Extra time our own ask stays open beyond [ASK_MS]. */
        private const val GRACE_MS = 5_000L

        /** How long the timed "everyone" window stays open. */
        const val EVERYONE_MS = 10 * 60_000L
    }
}
