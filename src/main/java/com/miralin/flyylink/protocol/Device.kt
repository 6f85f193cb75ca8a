package com.miralin.flyylink.protocol

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.cert.CertificateEncodingException

/**
 * A connected device: drives the pairing exchange and the heartbeat, and moves payloads.
 *
 * [send] holds back outgoing packets and [handle] drops incoming ones unless the device is paired
 * or [guests] admits the packet, so callers cannot reach the wire without respecting pairing.
 */
class Device(
    val link: DeviceLink,
    private val ownCertificate: DeviceCertificate,
    private val trustStore: TrustStore,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    // Access granted to this device while it is not paired, if any.
    private val guests: GuestAccess? = null,
    // When false the device can never pair, and any trust stored for it is forgotten.
    val canPair: Boolean = true,
) {
    interface Listener {
        fun onPairRequest(device: Device, code: String) {}

        fun onPairStateChanged(device: Device, state: PairState) {}

        fun onPacket(device: Device, packet: NetworkPacket) {}

        fun onDisconnected(device: Device) {}
    }

    var listener: Listener? = null

    /** Identity from the handshake, available before the user has decided about pairing. */
    val id: String
        get() = link.identity.deviceId

    val name: String
        get() = link.identity.deviceName

    /** Created on the first payload sent or received. */
    private val payloads by lazy { PayloadTransfer(ownCertificate) }

    // Seeded from the clock so the heartbeat timeout counts from construction.
    @Volatile private var lastReceived = clock()

    // Depends on the capabilities the peer announced, and is re-read on every tick.
    private val sendsHeartbeats: Boolean
        get() = "flyylink.heartbeat" in link.identity.outgoingCapabilities

    // Starts PAIRED when the store already trusts this id, so a restart needs no new pairing
    // exchange.
    private val pairing =
        PairingStateMachine(
            initial =
                if (trustStore.isTrusted(id)) PairState.PAIRED else PairState.NOT_PAIRED,
            allowed = canPair,
        )

    init {
        // A device that cannot pair keeps no trust from earlier runs.
        if (!canPair) trustStore.forget(id)
    }

    val pairState: PairState
        get() = pairing.state

    val isPaired: Boolean
        get() = pairing.state == PairState.PAIRED

    // Mixes both public keys with the request timestamp, so the code changes with every new pair
    // request.
    val verificationCode: String
        get() =
            VerificationKey.compute(
                ownCertificate.publicKeyBytes,
                link.certificate.publicKey.encoded,
                pairing.requestTimestamp,
            )

    /** Installs the packet and close handlers and starts reading. */
    fun start() {
        // Handlers are installed before reading starts, so no packet can arrive without a handler.
        link.onPacket = ::handle
        link.onClosed = { listener?.onDisconnected(this) }
        link.startReading()
    }

    /** Returns false when the packet was held back rather than sent, which is the pairing gate. */
    fun send(packet: NetworkPacket): Boolean {
        if (!maySend(packet)) return false
        link.send(packet)
        return true
    }

    /**
     * Offers the payload to this device's certificate and sends [packet] with the port it is
     * served on.
     */
    @Throws(ProtocolException::class, IOException::class)
    fun sendWithPayload(
        packet: NetworkPacket,
        size: Long,
        open: () -> InputStream,
        onDone: (Throwable?) -> Unit = {},
    ): Boolean {
        // Gated before the offer, so no port is opened for a packet that is held back.
        if (!maySend(packet)) return false
        // The listener accepts only this peer's certificate.
        val port = payloads.offer(link.certificate, open, onDone)
        link.send(
            packet.copy(
                payloadSize = size,
                payloadTransferInfo = NetworkPacket.body("port" to port),
            )
        )
        return true
    }

    /** Throws [ProtocolException] when the packet carries no payload or no payload port. */
    @Throws(ProtocolException::class, IOException::class, CertificateEncodingException::class)
    fun receivePayload(packet: NetworkPacket, sink: OutputStream) {
        // Both fields are required; the size is checked first.
        val size = packet.payloadSize ?: throw ProtocolException("packet has no payload")
        val port = packet.payloadPort ?: throw ProtocolException("packet has no payload port")
        payloads.receive(link.address, port, size, link.certificate, sink)
    }

    fun requestPair() = apply(pairing.requestPair(clock()))

    fun accept() = apply(pairing.accept())

    fun reject() = apply(pairing.reject())

    fun unpair() = apply(pairing.unpair())

    /** Drives pairing timeouts and the heartbeat. Call periodically. */
    fun tick() {
        // Pairing timeouts run before the heartbeat check.
        apply(pairing.tick(clock()))
        heartbeat()
    }

    /**
     * For peers that send heartbeats: closes a link that has been quiet for longer than
     * [HEARTBEAT_TIMEOUT_SECONDS], otherwise sends a ping.
     */
    private fun heartbeat() {
        if (!sendsHeartbeats) return
        // The comparison is strict. If the last packet arrived at 100, a tick at 130 still pings
        // and a tick at 131 closes.
        if (clock() - lastReceived > HEARTBEAT_TIMEOUT_SECONDS) {
            link.close("no heartbeat for ${HEARTBEAT_TIMEOUT_SECONDS} seconds")
            return
        }
        // A failed ping closes the link.
        runCatching { link.send(heartbeatPacket(pong = false)) }
            .onFailure { link.close("send failed: $it") }
    }

    private fun handle(packet: NetworkPacket) {
        // Every packet resets the heartbeat timer, including ones dropped below.
        lastReceived = clock()
        if (packet.type == "flyylink.heartbeat") {
            // Only pings get a reply, so two peers never echo pongs back and forth. A failed reply
            // is ignored here; the next tick's ping detects the broken link.
            if (packet.bool("pong") != true) runCatching { link.send(heartbeatPacket(pong = true)) }
            return
        }
        // Pairing packets pass without the pairing gate, otherwise an unpaired device could never
        // start pairing.
        if (packet.type == "kdeconnect.pair") {
            apply(pairing.onPacket(packet, clock()))
            return
        }
        // Packets from a paired device always reach the listener; from an unpaired one only when
        // guest access admits them.
        if (isPaired || guests?.admitsIncoming(id, packet) == true) listener?.onPacket(this, packet)
    }

    // This is the same rule that handle applies to incoming packets.
    private fun maySend(packet: NetworkPacket): Boolean =
        isPaired || guests?.admitsOutgoing(id, packet) == true

    private fun apply(action: PairAction) {
        when (action) {
            // Nothing changed, so trust is not synced and the listener hears nothing.
            PairAction.None -> return
            PairAction.AskUser -> listener?.onPairRequest(this, verificationCode)
            is PairAction.Send -> link.send(action.packet)
            PairAction.Paired,
            PairAction.Unpaired,
            -> {}
        }
        // The store is updated before the listener hears the new state, so the listener already
        // sees matching trust.
        syncTrust()
        listener?.onPairStateChanged(this, pairing.state)
    }

    /** Trust is persisted so pairing survives a restart, and dropped the moment it lapses. */
    private fun syncTrust() =
        when (pairing.state) {
            PairState.PAIRED -> trustStore.trust(id, link.certificate.encoded)
            // States between paired and not paired leave stored trust as it was.
            PairState.NOT_PAIRED -> trustStore.forget(id)
            else -> {}
        }

    companion object {
        /** Seconds of silence after which the link to a heartbeat-sending peer is closed. */
        const val HEARTBEAT_TIMEOUT_SECONDS = 30L

        private fun heartbeatPacket(pong: Boolean) =
            NetworkPacket("flyylink.heartbeat", NetworkPacket.body("pong" to pong))
    }
}
