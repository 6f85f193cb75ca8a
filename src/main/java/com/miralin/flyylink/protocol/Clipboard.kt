/*
 * Builds and reads clipboard packets: plain text in two forms, and a file form that carries its
 * name and MIME type in the body and its bytes as a payload.
 */
package com.miralin.flyylink.protocol

object Clipboard {
    const val FILE_LIMIT: Long = 52428800

    fun filePacket(name: String, mimeType: String): NetworkPacket = NetworkPacket(
        type = "flyylink.clipboard.file",
        body = NetworkPacket.body("name" to name, "mimeType" to mimeType)
    )

    fun file(packet: NetworkPacket): ClipboardFile? {
        // A file packet without a payload size is rejected even if it has a name.
        if (packet.type != "flyylink.clipboard.file" || packet.payloadSize == null) return null
        val name = packet.string("name") ?: return null
        // A missing MIME type falls back to the generic binary type.
        return ClipboardFile(name, packet.string("mimeType") ?: "application/octet-stream")
    }

    fun packet(content: String): NetworkPacket = NetworkPacket(
        type = "kdeconnect.clipboard",
        body = NetworkPacket.body("content" to content)
    )

    fun connectPacket(content: String, timestampMillis: Long): NetworkPacket = NetworkPacket(
        type = "kdeconnect.clipboard.connect",
        body = NetworkPacket.body(
            "content" to content,
            "timestamp" to timestampMillis
        )
    )

    fun content(packet: NetworkPacket): String? {
        if (packet.type != "kdeconnect.clipboard" && packet.type != "kdeconnect.clipboard.connect") return null
        // isNotEmpty keeps whitespace-only text. Only an empty or missing content field gives
        // null.
        return packet.string("content")?.takeIf { it.isNotEmpty() }
    }
}
