package com.miralin.flyylink.protocol

/** Dispatches incoming packets to plugins; advertised capabilities are derived from the plugins. */
class PluginRouter(private val plugins: List<Plugin>) {
    /**
     * The union of every plugin's types, with duplicates collapsed.
     */
    val incomingCapabilities: Set<String> = plugins.flatMapTo(mutableSetOf()) { it.incoming }

    fun onPaired(device: Device) {
        plugins.forEach { it.onPaired(device) }
    }

    fun dispatch(device: Device, packet: NetworkPacket): Boolean {
        // Every plugin listing the type receives the packet, in list order. A false return means
        // no plugin matched.
        val handlers = plugins.filter { packet.type in it.incoming }
        handlers.forEach { it.onPacket(device, packet) }
        return handlers.isNotEmpty()
    }
}
