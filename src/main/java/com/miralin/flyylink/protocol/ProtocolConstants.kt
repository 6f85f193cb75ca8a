package com.miralin.flyylink.protocol

/**
 * Payload ports 1739..1764 fall inside the TCP range 1716..1764.
 */
const val PROTOCOL_VERSION = 8

/** UDP broadcast port for identity discovery. */
const val UDP_PORT = 1716

/** TCP listen range for identity/pairing connections. */
val TCP_PORT_RANGE = 1716..1764

/** Ephemeral port range for raw payload streams. */
val PAYLOAD_PORT_RANGE = 1739..1764
