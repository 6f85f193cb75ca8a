/*
 * Covers device identity and connection bookkeeping. It checks id and name validation, identity
 * packet round trips and the fallbacks applied to sparse packets, and certificate generation and
 * reload. It also checks the rule that settles two links opened between the same pair of devices,
 * and the focus helper that picks and cycles through devices ordered by name and then id.
 */
package com.miralin.flyylink.protocol

import com.miralin.flyylink.protocol.NetworkPacket.Companion.body
import java.io.BufferedReader
import java.io.StringReader
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.junit.Assert.*
import org.junit.Test

class IdentityTest {
    @Test fun `device ids are 32 to 38 word characters`() = with(DeviceIdentity) {
        assertTrue(isValidDeviceId(newDeviceId()) && isValidDeviceId("_".repeat(38)))
        // 31 and 39 characters are rejected, and so is a hyphen.
        assertFalse(isValidDeviceId("a".repeat(31)) || isValidDeviceId("a".repeat(39)) || isValidDeviceId("a".repeat(31) + "-"))
    }

    @Test fun `name sanitising`() = with(DeviceIdentity) {
        // Punctuation is stripped, spaces are trimmed and names are cut to 32 characters. A name
        // that strips to nothing becomes "Android".
        assertEquals(listOf("Bobs phone", "x".repeat(32), "Android"),
            listOf("  Bob's phone!  ", "  " + "x".repeat(40), " \"[.]\" ").map { sanitizeName(it) })
    }

    @Test fun `identity packet round trip and fallbacks`() {
        val id = "c".repeat(32)
        val me = DeviceIdentity(id, "Mac", DeviceType.LAPTOP, 8, setOf("b", "a"), setOf("c"), 1716)
        // Capabilities are written sorted, whatever order the set holds them in.
        assertEquals(listOf("a", "b"), me.toPacket().stringList("incomingCapabilities"))
        assertEquals(me, DeviceIdentity.fromPacket(NetworkPacket.parse(me.toPacket().serialize())))
        // The announcement leaves out both capability sets.
        assertEquals(me.copy(incomingCapabilities = emptySet(), outgoingCapabilities = emptySet()),
            DeviceIdentity.fromPacket(me.announcement()))
        val bare = pk("kdeconnect.identity", "deviceId" to id, "deviceType" to "fridge")
        // An unknown device type becomes DESKTOP, and the missing name and number default to
        // "Android" and 0.
        assertEquals(DeviceIdentity(id, "Android", DeviceType.DESKTOP, 0, emptySet(), emptySet()), DeviceIdentity.fromPacket(bare))
        // A wrong packet type, a short id and a missing id each throw ProtocolException.
        for (bad in listOf(bare.copy(type = "kdeconnect.ping"), bare.copy(body = body("deviceId" to "short")),
            bare.copy(body = body()))) {
            assertThrows(ProtocolException::class.java) { DeviceIdentity.fromPacket(bad) }
        }
    }

    @Test fun `certificate generate and load round trip`() {
        val now = Instant.parse("2024-01-02T03:04:05Z")
        val cert = DeviceCertificate.generate("d".repeat(32), now)
        val loaded = DeviceCertificate.load(cert.encodedCertificate, cert.encodedPrivateKey)
        // The device id is read back out of the stored certificate.
        assertEquals("d".repeat(32), loaded.deviceId)
        assertEquals(cert.certificate, loaded.certificate)
        assertArrayEquals(cert.encodedPrivateKey, loaded.encodedPrivateKey)
        // Validity runs from one day before the given time to 3650 days after it.
        assertEquals(now.minus(1, ChronoUnit.DAYS), loaded.certificate.notBefore.toInstant())
        assertEquals(now.plus(3650, ChronoUnit.DAYS), loaded.certificate.notAfter.toInstant())
    }

    /**
     * The socket is unconnected and the reader is empty, because only the link's fields and open
     * state matter here.
     */
    private fun link(peer: String, outgoing: Boolean, at: Long, open: Boolean = true) = DeviceLink(
        DeviceIdentity(peer, "x", DeviceType.DESKTOP), Loopback.a.certificate, Loopback.host,
        SSLSocketFactory.getDefault().createSocket() as SSLSocket, BufferedReader(StringReader("")), outgoing, at,
    ).apply { if (!open) close() }

    private fun keeps(existing: DeviceLink, new: DeviceLink, own: String) = DeviceLink.keepsExisting(existing, new, own)

    @Test fun `link race keeps the greater opener id`() {
        val low = "l".repeat(32)
        val high = "z".repeat(32)
        // seen from low: its own outgoing link came first, the peer's arrives 3 s later
        assertFalse(keeps(link(high, true, 0), link(high, false, 3_000), low))
        // When the existing link is the one high opened, it is kept.
        assertTrue(keeps(link(high, false, 0), link(high, true, 3_000), low))
        // seen from high, in the other order: the same link (opened by high) survives
        assertFalse(keeps(link(low, false, 0), link(low, true, 10), high))
        assertTrue(keeps(link(low, true, 0), link(low, false, 10), high))
        // equal opener ids, links further apart, or a closed existing link: the new one wins
        assertFalse(keeps(link(high, false, 0), link(high, false, 10), low))
        // 3 001 ms apart is outside the window, so the new link wins.
        assertFalse(keeps(link(high, false, 0), link(high, true, 3_001), low))
        // A closed existing link is never kept.
        assertFalse(keeps(link(high, false, 0, open = false), link(high, true, 10), low))
    }

    @Test fun `focus pick and next with wrap-around`() {
        val devices = listOf("2" to "Bee", "1" to "Bee", "3" to "Ant")
        fun pick(id: String?) = DeviceFocus(id).pick(devices, { it.first }, { it.second })?.first
        fun next(id: String?, list: List<Pair<String, String>> = devices) =
            DeviceFocus(id).next(list, { it.first }, { it.second })?.first
        assertEquals("1", pick("1"))
        // A missing id falls back to the first device in order, "Ant".
        assertEquals("3", pick("gone"))
        // The order is Ant(3), Bee(1), Bee(2), and next wraps from the last device back to the
        // first.
        assertEquals(listOf("1", "2", "3", "3"), listOf(next("3"), next("1"), next("2"), next("gone")))
        // In a one-device list, next returns the focused device itself.
        assertEquals("2", next("2", devices.take(1)))
        assertNull(next("1", emptyList()))
        assertNull(DeviceFocus(null).pick(emptyList<Pair<String, String>>(), { it.first }, { it.second }))
    }
}
