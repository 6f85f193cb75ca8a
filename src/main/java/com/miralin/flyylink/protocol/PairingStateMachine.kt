package com.miralin.flyylink.protocol

import kotlin.math.abs

/**
 * Controls the per-device pair state transitions.
 */
public class PairingStateMachine(
    initial: PairState = PairState.NOT_PAIRED,
    private val timeoutSeconds: Long = 30,
    private val maxClockSkewSeconds: Long = 1800,
    private val allowed: Boolean = true,
) {
    /**
     * When pairing is not allowed, any initial state, even PAIRED, is replaced by NOT_PAIRED.
     */
    public var state: PairState = if (allowed) initial else PairState.NOT_PAIRED
        private set

    private var requestedAt: Long = 0

    /** Timestamp of the current pair request, ours or the peer's. */
    public var requestTimestamp: Long = 0
        private set

    /** Requests pairing with the remote. */
    public fun requestPair(nowSeconds: Long): PairAction {
        if (!allowed) return PairAction.None
        when (state) {
            PairState.PAIRED, PairState.REQUESTED -> return PairAction.None
            // A local request while the peer's request is pending counts as the user accepting it.
            PairState.REQUESTED_BY_PEER -> return accept()
            PairState.NOT_PAIRED -> {
                state = PairState.REQUESTED
                requestedAt = nowSeconds
                requestTimestamp = nowSeconds
                return PairAction.Send(pairPacket(true, nowSeconds))
            }
        }
    }

    /** User accepted a pairing the remote requested. */
    public fun accept(): PairAction {
        if (state != PairState.REQUESTED_BY_PEER) return PairAction.None
        state = PairState.PAIRED
        return PairAction.Send(pairPacket(true, null))
    }

    /** User rejected a pairing the remote requested. */
    public fun reject(): PairAction {
        if (state != PairState.REQUESTED_BY_PEER) return PairAction.None
        state = PairState.NOT_PAIRED
        return PairAction.Send(pairPacket(false, null))
    }

    /** Unpairs this device. */
    public fun unpair(): PairAction {
        if (state == PairState.NOT_PAIRED) return PairAction.None
        state = PairState.NOT_PAIRED
        return PairAction.Send(pairPacket(false, null))
    }

    /** Expire an unanswered outgoing pair request. */
    public fun tick(nowSeconds: Long): PairAction {
        if (state != PairState.REQUESTED) return PairAction.None
        // The comparison is strict. With a 30-second timeout and a request sent at 100, a tick at
        // 130 keeps the request and a tick at 131 expires it.
        if (nowSeconds - requestedAt > timeoutSeconds) {
            state = PairState.NOT_PAIRED
            return PairAction.Unpaired
        }
        return PairAction.None
    }

    /** A `kdeconnect.pair` packet arrived from the remote. */
    public fun onPacket(packet: NetworkPacket, nowSeconds: Long): PairAction {
        if (packet.type != "kdeconnect.pair") return PairAction.None
        val pair = packet.bool("pair") ?: return PairAction.None

        // A rejection or unpair from the remote is honoured in every state. Unpaired is reported
        // only if the state actually changed.
        if (!pair) {
            val previous = state
            state = PairState.NOT_PAIRED
            return if (previous == PairState.NOT_PAIRED) PairAction.None else PairAction.Unpaired
        }

        return when (state) {
            // Our request was accepted by the remote.
            PairState.REQUESTED -> {
                state = PairState.PAIRED
                PairAction.Paired
            }

            // Remote initiates a new pair; reject if disabled or timestamp invalid.
            PairState.NOT_PAIRED -> {
                val timestamp = packet.long("timestamp")
                // A missing timestamp is rejected. The timestamp may differ from our clock in
                // either direction: with 1800 seconds of skew and now at 10000, timestamps 8200
                // through 11800 are accepted.
                if (allowed && timestamp != null && abs(nowSeconds - timestamp) <= maxClockSkewSeconds) {
                    state = PairState.REQUESTED_BY_PEER
                    requestTimestamp = timestamp
                    PairAction.AskUser
                } else {
                    PairAction.Send(pairPacket(false, null))
                }
            }

            // Ignore another request while waiting for the user.
            PairState.REQUESTED_BY_PEER -> PairAction.None

            // A repeated request while already paired gets a fresh confirmation, and the state
            // stays PAIRED.
            PairState.PAIRED -> PairAction.Send(pairPacket(true, null))
        }
    }

    private fun pairPacket(pair: Boolean, timestamp: Long?): NetworkPacket =
        NetworkPacket(
            type = "kdeconnect.pair",
            body = NetworkPacket.body("pair" to pair, "timestamp" to timestamp),
        )
}
