/*
 * Tests PairingStateMachine on its own, feeding it explicit times in seconds and checking the
 * PairAction each call returns. It also tests VerificationKey. The second half runs a Device over
 * a loopback TLS pair made by Loopback.tlsPair: our end presents a and the peer end presents b.
 * The listener writes each event into heard, and what our Device sends is read from the peer end
 * with peerGot. It covers the pairing gate, guest access, the trust store and the heartbeat.
 */
package com.miralin.flyylink.protocol

import com.miralin.flyylink.protocol.PairAction.None
import com.miralin.flyylink.protocol.PairState.*
import java.io.BufferedReader
import java.security.MessageDigest
import javax.net.ssl.SSLSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test

class PairingTest {
    /**
     * A null timestamp is left out of the body, as NetworkPacket drops null values.
     */
    private fun pair(yes: Boolean, timestamp: Long? = null) = pk("kdeconnect.pair", "pair" to yes, "timestamp" to timestamp)
    /**
     * Returns the pair flag and timestamp of a Send action; any other action fails the cast.
     */
    private fun sent(action: PairAction) = (action as PairAction.Send).packet.let { it.bool("pair") to it.long("timestamp") }

    /** A machine in [state], reached through its own transitions. */
    private fun machine(state: PairState) = PairingStateMachine().apply {
        // Our own request at time 100 gives REQUESTED; for PAIRED, the peer's yes below then
        // answers it.
        if (state == REQUESTED || state == PAIRED) requestPair(100)
        // A peer request stamped 100 and arriving at 100 is within any skew, so it gives
        // REQUESTED_BY_PEER.
        if (state == REQUESTED_BY_PEER || state == PAIRED) onPacket(pair(true, 100), 100)
        assertEquals(state, this.state)
    }

    @Test fun `our request is sent once and a yes pairs`() = with(machine(NOT_PAIRED)) {
        // Our request carries pair true and the time it was made.
        assertEquals(true to 100L, sent(requestPair(100)))
        assertEquals(None, requestPair(101))
        // A pair flag is ignored on any packet type other than kdeconnect.pair, and a pair packet
        // without the flag is ignored too.
        assertEquals(None, onPacket(pk("kdeconnect.ping", "pair" to true), 101))
        assertEquals(None, onPacket(pk("kdeconnect.pair"), 101))
        assertEquals(PairAction.Paired, onPacket(pair(true), 102))
        assertEquals(None, requestPair(103))
        // When already paired, a fresh peer request is answered yes with no timestamp and the
        // state stays PAIRED.
        assertEquals(true to null, sent(onPacket(pair(true, 103), 103)))
        assertEquals(PAIRED, state)
        // Unpair sends pair false with no timestamp; a second unpair has nothing to do.
        assertEquals(false to null, sent(unpair()))
        assertEquals(None, unpair())
    }

    @Test fun `our request times out strictly after 30 seconds`() = with(machine(REQUESTED)) {
        // The request made at 100 still stands at 130 and lapses at 131.
        assertEquals(listOf(None, PairAction.Unpaired), listOf(tick(130), tick(131)))
        assertEquals(NOT_PAIRED, state)
    }

    @Test fun `peer request within clock skew asks the user`() {
        // Against a local time of 10_000, timestamps up to 1800 s either way are accepted.
        for (ts in listOf(8200L, 11800L)) PairingStateMachine().let {
            assertEquals(PairAction.AskUser, it.onPacket(pair(true, ts), 10_000))
            assertEquals(ts, it.requestTimestamp)
            // The same request again does not ask the user a second time.
            assertEquals(None, it.onPacket(pair(true, ts), 10_000))
        }
        // 1801 s off, or no timestamp at all, is refused at once with pair false.
        for (ts in listOf(8199L, 11801L, null)) PairingStateMachine().let {
            assertEquals(false to null, sent(it.onPacket(pair(true, ts), 10_000)))
            assertEquals(NOT_PAIRED, it.state)
        }
        // allowed = false overrides a starting state of PAIRED, blocks our requests and refuses
        // the peer's.
        val barred = PairingStateMachine(PAIRED, allowed = false)
        assertEquals(NOT_PAIRED, barred.state)
        assertEquals(None, barred.requestPair(10_000))
        assertEquals(false to null, sent(barred.onPacket(pair(true, 10_000), 10_000)))
    }

    @Test fun `user answers only a pending peer request`() {
        // accept and reject act only on a peer request that is pending; otherwise they return
        // None.
        assertEquals(None, machine(NOT_PAIRED).accept())
        assertEquals(None, machine(REQUESTED).reject())
        for ((answer, result) in listOf(false to NOT_PAIRED, true to PAIRED)) machine(REQUESTED_BY_PEER).let {
            // On a pending peer request, requestPair acts as accepting it: it sends yes with no
            // timestamp.
            assertEquals(answer to null, sent(if (answer) it.requestPair(200) else it.reject()))
            assertEquals(result, it.state)
        }
    }

    @Test fun `a rejection from the peer is honoured in every state`() {
        for (state in PairState.entries) machine(state).let {
            // A peer's no always ends in NOT_PAIRED; Unpaired is reported only when the state
            // changes.
            assertEquals(if (state == NOT_PAIRED) None else PairAction.Unpaired, it.onPacket(pair(false), 100))
            assertEquals(NOT_PAIRED, it.state)
        }
    }

    @Test fun `verification code is symmetric and timed`() {
        // 0x80 is larger when read unsigned but negative when read signed, so a signed comparison
        // would swap the order of the two keys.
        val big = byteArrayOf(0x80.toByte(), 1)
        val small = byteArrayOf(0x7f, 1, 0)
        val code = VerificationKey.compute(big, small, 1234)
        assertEquals(code, VerificationKey.compute(small, big, 1234))
        // the larger key in unsigned order first, then the smaller, then the decimal timestamp
        val digest = MessageDigest.getInstance("SHA-256").digest(big + small + "1234".toByteArray())
        // The code is the first 4 digest bytes as 8 upper-case hex digits.
        assertEquals(digest.take(4).joinToString("") { "%02X".format(it) }, code)
        assertNotEquals(code, VerificationKey.compute(big, small, 1235))
    }

    // ── Device: the pairing gate and the heartbeat, over a loopback TLS link ──

    private val peerId = "b".repeat(32)
    /**
     * Shared by every Device a test makes, so trust that one Device stores is seen by the next.
     */
    private val store = InMemoryTrustStore()
    /**
     * The Device's clock, which the tests move by hand.
     */
    private var now = 1000L
    private val heard = mutableListOf<String>()
    /**
     * Both ends of each TLS pair, closed after every test.
     */
    private val sockets = mutableListOf<SSLSocket>()
    /**
     * Reads what our Device sends, from the peer end of the most recent pair.
     */
    private lateinit var peerIn: BufferedReader

    @After fun close() = sockets.forEach { runCatching { it.close() } }

    /**
     * beats decides whether the peer announces the heartbeat capability; guests and canPair go to
     * the Device unchanged.
     */
    private fun device(guests: GuestAccess? = null, canPair: Boolean = true, beats: Boolean = true): Device {
        val (ours, peer) = Loopback.tlsPair()
        sockets += listOf(ours, peer)
        peerIn = peer.inputStream.bufferedReader()
        val caps = if (beats) setOf("flyylink.heartbeat") else emptySet()
        val link = DeviceLink(DeviceIdentity(peerId, "Mac", DeviceType.DESKTOP, outgoingCapabilities = caps), Loopback.b.certificate, Loopback.host, ours)
        return Device(link, Loopback.a, store, { now }, guests, canPair).apply {
            listener = object : Device.Listener {
                override fun onPairRequest(device: Device, code: String) { heard += "ask $code" }
                override fun onPairStateChanged(device: Device, state: PairState) { heard += "$state" }
                override fun onPacket(device: Device, packet: NetworkPacket) { heard += packet.type }
            }
            start()
        }
    }

    /**
     * Hands the packet to the link's handler directly, as if it had been read from the socket; the
     * !! throws if no handler is set.
     */
    private fun Device.receive(packet: NetworkPacket) = link.onPacket!!(packet)
    /**
     * Blocks until the peer end has a line, up to the 10 s socket timeout that Loopback sets.
     */
    private fun peerGot() = NetworkPacket.parse(peerIn.readLine())
    private val ping = NetworkPacket("kdeconnect.ping")

    @Test fun `device gate, pairing and trust`() {
        val d = device()
        // Before pairing, send returns false and nothing goes out.
        assertFalse(d.send(ping))
        // This ping is never delivered: heard holds only the request and the state change.
        d.receive(ping)
        d.receive(pair(true, now))
        // The code is computed from both public keys and the request timestamp, here the current
        // time.
        val code = VerificationKey.compute(Loopback.a.publicKeyBytes, Loopback.b.publicKeyBytes, now)
        assertEquals(listOf("ask $code", "REQUESTED_BY_PEER"), heard)
        d.accept()
        assertEquals(true, peerGot().bool("pair"))
        // Accepting stores the peer as trusted, and sends now go out.
        assertTrue(d.isPaired && store.isTrusted(peerId) && d.send(ping))
        assertEquals("kdeconnect.ping", peerGot().type)
        d.receive(ping)
        d.receive(pair(false))
        // Once paired, the ping is delivered; the peer's no unpairs and removes the trust.
        assertEquals(listOf("PAIRED", "kdeconnect.ping", "NOT_PAIRED"), heard.drop(2))
        assertFalse(store.isTrusted(peerId))
    }

    @Test fun `guest access admits both ways`() {
        val d = device(object : GuestAccess {
            override fun admitsIncoming(deviceId: String, packet: NetworkPacket) = deviceId == peerId && packet.type == "in"
            override fun admitsOutgoing(deviceId: String, packet: NetworkPacket) = deviceId == peerId && packet.type == "out"
        })
        // Unpaired, a packet goes out only if the outgoing check admits it.
        assertTrue(!d.send(NetworkPacket("in")) && d.send(NetworkPacket("out")))
        assertEquals("out", peerGot().type)
        d.receive(NetworkPacket("out"))
        d.receive(NetworkPacket("in"))
        // Incoming, only "in" passes the gate; "out" is dropped.
        assertEquals(listOf("in"), heard)
    }

    @Test fun `stored trust unless pairing barred`() {
        store.trust(peerId, Loopback.b.encodedCertificate)
        // A certificate already stored as trusted makes the Device paired from the start.
        assertTrue(device().isPaired)
        // When pairing is barred, stored trust is ignored and removed from the store.
        assertFalse(device(canPair = false).isPaired || store.isTrusted(peerId))
    }

    @Test fun `heartbeat pong, ping and strict 30 s close`() {
        val d = device()
        // A heartbeat with pong false is a ping; the Device answers it with pong true.
        d.receive(pk("flyylink.heartbeat", "pong" to false))
        now = 1010
        // A pong is not answered.
        d.receive(pk("flyylink.heartbeat", "pong" to true))
        assertEquals(true, peerGot().bool("pong"))
        // 30 s after the last packet heard at 1010, tick sends a ping but keeps the link open.
        now = 1040
        d.tick()
        // had the pong been echoed, that reply would come first
        assertEquals(false, peerGot().bool("pong"))
        assertTrue(d.link.isOpen)
        now = 1041
        // At 31 s of silence the link closes.
        d.tick()
        assertFalse(d.link.isOpen)
        // Heartbeats never reach the listener.
        assertEquals(emptyList<String>(), heard)
        // a peer that announced no heartbeat is never closed for silence
        val quiet = device(beats = false)
        now += 100
        quiet.tick()
        assertTrue(quiet.link.isOpen)
    }
}
