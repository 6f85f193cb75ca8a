/*
 * Drives a FlyyDrop instance through asking, answering, transfer and expiry, with the clock under
 * the test's control. The constructor's lambda reads `t` on each call, so assigning `t` moves time
 * forward. Local helpers build incoming ask, response and cancel packets and read replies. JUnit
 * makes a fresh class instance per test, so each test starts with the receiving mode OFF and no
 * exchanges.
 */
package com.miralin.flyylink.protocol

import com.miralin.flyylink.protocol.FlyyDrop.*
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.*
import org.junit.Test

class FlyyDropTest {
    private var t = 0L
    /**
     * The lambda rereads t on every call, so later assignments take effect without rebuilding the
     * instance.
     */
    private val drop = FlyyDrop { t }
    private val item = Item("a.txt", 5)

    /**
     * Builds the request packet a peer would send for the given id, items and optional text.
     */
    private fun ask(id: String, items: List<Item> = listOf(item), text: String? = null) = FlyyDrop.requestPacket(Offer(id, "", items, text))
    /**
     * Casts without a check, so anything but a Reply fails the test with a ClassCastException.
     */
    private fun reason(incoming: Incoming?) = (incoming as Incoming.Reply).packet.string("reason")
    private fun isAsk(incoming: Incoming?) = incoming is Incoming.Ask
    private fun response(id: String, accept: Boolean, reason: String? = null) =
        pk("flyylink.flyydrop.response", "id" to id, "accept" to accept, "reason" to reason)
    private fun bye(id: String) = pk("flyylink.flyydrop.cancel", "id" to id)

    @Test fun `receiving modes and the ten-minute window`() = with(drop) {
        assertEquals(Receiving.OFF, receiving)
        receiving = Receiving.EVERYONE_FOR_10_MINUTES
        // Turning on the timed mode at t = 0 sets the deadline to 600 000 ms.
        assertEquals(600_000L, receivingUntil)
        t = 599_999
        assertEquals(Receiving.EVERYONE_FOR_10_MINUTES, receiving)
        // At exactly the deadline the mode reads OFF and the deadline is cleared, so the window
        // excludes its end.
        t = 600_000
        assertEquals(null to Receiving.OFF, receivingUntil to receiving)
        receiving = Receiving.EVERYONE
        // EVERYONE has no deadline and never lapses, even after a hundred windows.
        t += 100 * 600_000
        assertEquals(null to Receiving.EVERYONE, receivingUntil to receiving)
        // Restoring the timed mode without a deadline gives OFF.
        restore(Receiving.EVERYONE_FOR_10_MINUTES, null)
        assertEquals(Receiving.OFF, receiving)
        // Restoring it with a future deadline keeps that deadline as given.
        restore(Receiving.EVERYONE_FOR_10_MINUTES, t + 1)
        assertEquals(t + 1, receivingUntil)
    }

    @Test fun `ask limits - off, duplicate, busy`() = with(drop) {
        // While the mode is OFF, an unpaired device is refused with "unavailable".
        assertEquals("unavailable", reason(onRequest("mac", ask("1"), isPaired = false)))
        // A paired device can ask even while the mode is OFF.
        assertTrue(isAsk(onRequest("mac", ask("1"), isPaired = true)))
        // Repeating the same id from the same device is ignored without a reply.
        assertNull(onRequest("mac", ask("1"), isPaired = true))
        // A device that already has a pending ask is told it is busy.
        assertEquals("busy", reason(onRequest("mac", ask("2"), isPaired = true)))
        receiving = Receiving.EVERYONE
        assertTrue(isAsk(onRequest("pc", ask("3"), false)) && isAsk(onRequest("tv", ask("4"), false)))
        // With three asks pending, a new device is also told it is busy.
        assertEquals("busy", reason(onRequest("pad", ask("5"), false)))
        // an accepted exchange no longer holds an asking slot
        accept("1")
        assertTrue(isAsk(onRequest("pad", ask("6"), false)))
    }

    @Test fun `malformed asks are ignored`() = with(drop) {
        fun req(vararg pairs: Pair<String, Any?>) = pk("flyylink.flyydrop.request", *pairs)
        // Ints become JSON numbers and objects pass through, so entries of any shape can be built.
        fun files(vararg f: Any) = JsonArray(f.map { it as? JsonObject ?: JsonPrimitive(it as Int) })
        fun file(name: Any, size: Any) = NetworkPacket.body("name" to name, "size" to size)
        val ok = file("a", 0)
        assertEquals(Offer("i", "mac", listOf(Item("a", 0))), FlyyDrop.offer("mac", req("id" to "i", "files" to files(ok))))
        // A text-only offer with no files is valid.
        assertEquals(Offer("i", "mac", emptyList(), "hi"), FlyyDrop.offer("mac", req("id" to "i", "text" to "hi")))
        // The bad cases are a missing id, a 65-character id, empty text, text over MAX_TEXT and
        // too many items, followed by bad file entries.
        val bad = listOf(req("files" to files(ok)), req("id" to "x".repeat(65), "files" to files(ok)),
            req("id" to "i", "text" to ""), req("id" to "i", "text" to "x".repeat(FlyyDrop.MAX_TEXT + 1)),
            req("id" to "i", "files" to JsonArray(List(FlyyDrop.MAX_ITEMS + 1) { ok }))) +
            listOf(1, file(5, 1), file(" ", 1), file("a", -1), file("a", 1.5), file("a", "1")).map { req("id" to "i", "files" to files(it)) }
        bad.forEachIndexed { i, packet -> assertNull("case $i", FlyyDrop.offer("mac", packet)) }
        // The packet type must be a request.
        assertNull(FlyyDrop.offer("mac", ask("i").copy(type = "flyylink.flyydrop.cancel")))
        // A malformed ask is dropped without a reply, even from a paired device.
        assertNull(onRequest("mac", bad[0], isPaired = true))
    }

    @Test fun `answers and cancels bind to the device`() = with(drop) {
        val req = request("mac", listOf(item))
        val id = req.string("id")!!
        // Our own request may only go to the device it names.
        assertTrue(admitsOutgoing("mac", req))
        assertFalse(admitsOutgoing("pc", req) || admitsIncoming("pc", response(id, true)))
        // A response from any other device is ignored.
        assertNull(onResponse("pc", response(id, true)))
        assertTrue(admitsIncoming("mac", response(id, true)))
        assertEquals(Answer(Offer(id, "mac", listOf(item)), true, null), onResponse("mac", response(id, true)))
        // The ask is spent by its first answer, so a repeat response yields null.
        assertNull(onResponse("mac", response(id, true)))
        // Only the device bound to the exchange can cancel it.
        assertNull(onCancel("pc", bye(id)))
        assertEquals(id, onCancel("mac", bye(id))?.id)
        assertFalse(isActive(id))
        // a refusal ends our ask; an unknown reason reads as declined
        val id2 = request("mac", emptyList(), "hi").string("id")!!
        // A refusal with an unrecognised reason reads as DECLINED and ends our ask.
        assertEquals(Reason.DECLINED, onResponse("mac", response(id2, false, "odd"))?.reason)
        assertFalse(isActive(id2))
        // our own cancel, sent once
        onRequest("mac", ask("in"), isPaired = true)
        // Cancelling an incoming ask produces the same body a peer's cancel would carry.
        assertEquals(bye("in").body, cancel("in")?.body)
        assertNull(cancel("in"))
        // Asks and cancels from any device pass this check, even for unknown ids. onRequest and
        // onCancel then decide what to do with them.
        assertTrue(admitsIncoming("pc", ask("x")) && admitsIncoming("pc", bye("x")))
        assertFalse(admitsIncoming("mac", pk("kdeconnect.ping")))
    }

    @Test fun `accept and decline an incoming ask`() = with(drop) {
        onRequest("mac", ask("1"), isPaired = true)
        val yes = accept("1")!!
        assertEquals(true, yes.bool("accept"))
        // The accept reply may only go to the device that asked.
        assertTrue(admitsOutgoing("mac", yes))
        assertFalse(admitsOutgoing("pc", yes))
        // A second accept for the same id yields null.
        assertNull(accept("1"))
        // Declining still works after an accept, and it ends the exchange.
        val no = decline("1")!!
        assertEquals("declined", no.string("reason"))
        // The decline packet may go to any device.
        assertTrue(admitsOutgoing("pc", no))
        // Once declined, the earlier accept is no longer admitted.
        assertFalse(admitsOutgoing("mac", yes))
        assertNull(decline("1"))
    }

    @Test fun `accepted exchange spends items and text once`() = with(drop) {
        // The same item is offered twice, along with a text.
        onRequest("mac", ask("1", listOf(item, item), "hi"), isPaired = true)
        val f = FlyyDrop.file("1", item).copy(payloadSize = 5)
        // No file is admitted before the ask is accepted.
        assertFalse(admitsIncoming("mac", f))
        accept("1")
        // A file from the wrong device, or with a payload size other than the announced 5, is
        // rejected.
        assertFalse(admitsIncoming("pc", f) || admitsIncoming("mac", f.copy(payloadSize = 4)))
        // A file carrying a resume offset is not admitted.
        assertFalse(admitsIncoming("mac", f.copy(body = JsonObject(f.body + ("flyylink.offset" to JsonPrimitive(1))))))
        // Each offered item admits exactly one file, so two copies admit two files.
        assertTrue(admitsIncoming("mac", f) && admitsIncoming("mac", f))
        // A third file is refused, and a plain share text does not count as the offered text.
        assertFalse(admitsIncoming("mac", f) || admitsIncoming("mac", Share.text("hi")))
        // The text must match the offered text exactly.
        assertFalse(admitsIncoming("mac", FlyyDrop.text("1", "other")))
        assertTrue(admitsIncoming("mac", FlyyDrop.text("1", "hi")))
        // Once every item and the text are spent, the exchange ends.
        assertFalse(isActive("1"))
        // our side: a lone URL goes out as a link, files by their announced size
        val url = "https://example.org/x"
        val id = request("pc", listOf(item), url).string("id")!!
        val link = FlyyDrop.text(id, url)
        assertEquals(url, link.string("url"))
        // Nothing goes out before the peer accepts.
        assertFalse(admitsOutgoing("pc", link))
        onResponse("pc", response(id, true))
        assertTrue(admitsOutgoing("pc", link) && admitsOutgoing("pc", FlyyDrop.file(id, item)))
        // Sending the link and the one file spends the offer and ends the exchange.
        assertFalse(isActive(id))
    }

    @Test fun `expiry of asks and idle exchanges`() = with(drop) {
        onRequest("mac", ask("in"), isPaired = true)
        val out = request("pc", listOf(item)).string("id")!!
        // Moves the clock to the given time and returns the ids of the exchanges that expire
        // there.
        fun expired(at: Long) = run { t = at; expire().map { it.id } }
        // Both asks start at t = 0. At 60 000 only the incoming ask lapses, and by 65 000 the
        // outgoing one has lapsed too.
        assertEquals(listOf(emptyList(), listOf("in"), listOf(out)), listOf(expired(59_999), expired(60_000), expired(65_000)))
        onRequest("mac", ask("2", listOf(item, Item("b", 1))), isPaired = true)
        accept("2")
        t += FlyyDrop.ACCEPTED_MS - 1
        // Admitting a file just before the accepted window ends resets the idle timer.
        assertTrue(admitsIncoming("mac", FlyyDrop.file("2", item).copy(payloadSize = 5)))
        // expired sets t, so this is one short of a full idle window after the admitted file.
        assertEquals(emptyList<String>(), expired(t + FlyyDrop.ACCEPTED_MS - 1))
        // This is one full idle window after the file, so the exchange expires now.
        assertEquals(listOf("2"), expired(t + 1))
    }
}
