package com.miralin.flyylink.protocol

/**
 * Decides which packets may cross a link to an unpaired device.
 */
interface GuestAccess {
    /** Whether a packet arriving from [deviceId] may be handled at all. */
    fun admitsIncoming(deviceId: String, packet: NetworkPacket): Boolean

    /** Whether a packet may be sent to [deviceId]. */
    fun admitsOutgoing(deviceId: String, packet: NetworkPacket): Boolean
}
