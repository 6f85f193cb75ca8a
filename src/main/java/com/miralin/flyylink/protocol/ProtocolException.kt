package com.miralin.flyylink.protocol

/**
 * Carries only a message, with no cause attached.
 */
class ProtocolException(message: String) : Exception(message)
