/*
 * Tests Nearby: an Answer sealed to one device's public key opens only with that device's private
 * key, and it opens unchanged. Request is checked by a bytes round trip and by a list of malformed
 * JSON.
 */
package com.miralin.flyylink.protocol

import org.junit.Assert.*
import org.junit.Test

class NearbyTest {
    private val answer = Nearby.Answer("a".repeat(32), listOf("127.0.0.1", "::1"), 1716)

    @Test fun `sealed answer opens only with own key, unchanged`() {
        val sealed = Nearby.seal(answer, Loopback.a.certificate.publicKey)
        assertEquals(answer, Nearby.open(sealed, Loopback.a.privateKey))
        assertNull(Nearby.open(sealed, Loopback.b.privateKey))
        // Changing any single byte, at the start, in the middle or at the end, makes open return
        // null instead of throwing.
        for (i in listOf(0, 2, 260, sealed.size - 1)) {
            assertNull(Nearby.open(sealed.copyOf().also { it[i] = (it[i] + 1).toByte() }, Loopback.a.privateKey))
        }
        assertNull(Nearby.open(byteArrayOf(0, 1), Loopback.a.privateKey))
    }

    @Test fun `request bytes round trip and are validated`() {
        val id = "c".repeat(32)
        val request = Nearby.Request(id, Nearby.Want.HOTSPOT)
        assertEquals(request, Nearby.Request.fromBytes(request.toBytes()))
        // Each bad input is also the failure message: an id that is too short, a want in the wrong
        // case, a missing want, a non-object and non-JSON.
        for (bad in listOf("""{"id":"short","want":"connect"}""", """{"id":"$id","want":"Connect"}""", """{"id":"$id"}""", "[]", "no")) {
            assertNull(bad, Nearby.Request.fromBytes(bad.encodeToByteArray()))
        }
    }
}
