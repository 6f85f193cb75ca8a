/*
 * Tests the NetworkPacket wire form: one JSON object per line ending in a newline. It holds id,
 * type and body, with payloadSize and payloadTransferInfo only when they are set. Parse failures
 * throw ProtocolException, while fields of the wrong type fall back where they can. The typed
 * accessors differ in how strictly they read strings and numbers.
 */
package com.miralin.flyylink.protocol

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import org.junit.Assert.*
import org.junit.Test

class NetworkPacketTest {
    @Test fun `wire line round trip, optional fields left out`() {
        val plain = pk("t", "a" to 1, "skip" to null, "l" to listOf(2, "x")).copy(id = 5)
        // The null value "skip" is left out, and list elements are written as strings, so 2
        // becomes "2".
        val line = """{"id":5,"type":"t","body":{"a":1,"l":["2","x"]}"""
        assertEquals("$line}\n", plain.serialize())
        val full = plain.copy(payloadSize = 3, payloadTransferInfo = NetworkPacket.body("port" to 1739))
        assertEquals("$line,\"payloadSize\":3,\"payloadTransferInfo\":{\"port\":1739}}\n", full.serialize())
        assertEquals(full, NetworkPacket.parse(full.serialize()))
        // payloadPort is read from the "port" field of payloadTransferInfo.
        assertEquals(1739, full.payloadPort)
        // body rejects a value it has no JSON form for.
        assertThrows(IllegalArgumentException::class.java) { NetworkPacket.body("x" to Any()) }
    }

    @Test fun `parse errors and fallbacks`() {
        fun error(line: String) = assertThrows(ProtocolException::class.java) { NetworkPacket.parse(line) }.message
        assertEquals("packet is not an object", error("[1]"))
        assertEquals(true, error("{nope")?.startsWith("invalid JSON"))
        assertEquals("missing type", error("""{"id":1}"""))
        // A numeric type is read as its text and an id given as a string is read as a number. A
        // body that is not an object becomes empty.
        val p = NetworkPacket.parse("""{"type":5,"id":"7","body":[]}""")
        assertEquals(NetworkPacket("5", id = 7), p)
        // A missing id reads as 0.
        assertEquals(0L, NetworkPacket.parse("""{"type":"t"}""").id)
    }

    @Test fun `typed accessors are lenient as documented`() {
        val list = buildJsonArray { add(JsonPrimitive(1)); add(JsonPrimitive("a")); add(buildJsonArray {}) }
        val p = pk("t", "n" to 42, "q" to "42", "b" to "true", "d" to 1.5, "qd" to "1.5", "list" to list)
        // string does not turn a number into text, but int and long do read digits from a string.
        assertNull(p.string("n"))
        assertEquals("42", p.string("q"))
        assertEquals(42, p.int("q"))
        assertEquals(42L, p.long("q"))
        assertEquals(true, p.bool("b"))
        assertEquals(1.5, p.double("d")!!, 0.0)
        // double does not read a number held in a string.
        assertNull(p.double("qd"))
        // stringList keeps the content of primitives and drops nested arrays; a missing key gives
        // an empty list.
        assertEquals(listOf("1", "a"), p.stringList("list"))
        assertEquals(emptyList<String>(), p.stringList("missing"))
        assertNull(p.payloadPort)
        // A port that is not a number gives null, just as no transfer info does.
        assertNull(p.copy(payloadTransferInfo = NetworkPacket.body("port" to "x")).payloadPort)
    }
}
