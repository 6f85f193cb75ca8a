package com.miralin.flyylink.protocol

/**
 * Find My Phone.
 *
 * The request carries no body at all.
 */
object FindMyPhone {
    /**
     * Only the type is set; the request carries no options.
     */
    fun request() = NetworkPacket("kdeconnect.findmyphone.request")
}
