package com.miralin.flyylink.protocol

/** What the caller must do after feeding the [PairingStateMachine] an event. */
public sealed interface PairAction {
    /** Nothing to do. */
    public data object None : PairAction

    /** Send this packet to the other end. */
    public data class Send(val packet: NetworkPacket) : PairAction

    /** The pairing handshake completed. */
    public data object Paired : PairAction

    /** The pairing was rejected, dropped or timed out. */
    public data object Unpaired : PairAction

    /** The peer initiated pairing; the user has to accept or reject it. */
    public data object AskUser : PairAction
}
