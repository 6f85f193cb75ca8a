package com.miralin.flyylink.protocol

/** Where a device is in the pairing handshake. */
public enum class PairState {
    /** No pairing in progress and not paired. */
    NOT_PAIRED,

    /** We requested pairing; waiting for the remote to accept or reject. */
    REQUESTED,

    /** The remote requested pairing; waiting for user acceptance. */
    REQUESTED_BY_PEER,

    /** Paired with the remote. */
    PAIRED,
}
