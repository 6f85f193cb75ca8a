package com.miralin.flyylink.protocol

/**
 * Feature plugins for [PluginRouter]: each plugin handles the packet types listed in [incoming].
 */
interface Plugin {
    val incoming: Set<String>
    fun onPacket(device: Device, packet: NetworkPacket)
    /**
     * Does nothing by default, so only plugins that react to pairing override it.
     */
    fun onPaired(device: Device) = Unit
}
