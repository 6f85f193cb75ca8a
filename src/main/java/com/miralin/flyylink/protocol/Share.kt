package com.miralin.flyylink.protocol

/**
 * `kdeconnect.share.request` contents: a file announcement, a link or a text, plus FlyyLink's
 * `flyylink.share.resume` request for continuing an interrupted file transfer.
 */
sealed interface Share {

    /**
     * [transferId] and [offset] are FlyyLink extensions used to resume a transfer. `null` means
     * the sender didn't give a transfer id.
     */
    data class File(
        val name: String,
        val size: Long,
        val transferId: String? = null,
        val offset: Long = 0L,
    ) : Share {

        /**
         * `filename` is sender-controlled, so it cannot be trusted as a file name as-is. Directory
         * components are stripped for both separators, as are leading dots; a name left blank after
         * stripping becomes `file`.
         */
        val safeName: String
            get() = name.substringAfterLast('/')
                .substringAfterLast('\\')
                .trimStart('.')
                .ifBlank { "file" }
    }

    data class Link(val url: String) : Share

    data class Text(val text: String) : Share

    companion object {
        /**
         * A `kdeconnect.share.request` announcing a file. [lastModifiedMillis] and
         * [transferId] are optional; [offset] is only sent when positive.
         */
        fun file(
            name: String,
            size: Long,
            lastModifiedMillis: Long? = null,
            transferId: String? = null,
            offset: Long = 0L,
        ) = NetworkPacket(
            type = "kdeconnect.share.request",
            body = NetworkPacket.body(
                "filename" to name,
                "lastModified" to lastModifiedMillis,
                "numberOfFiles" to 1,
                "totalPayloadSize" to size,
                "flyylink.transferId" to transferId,
                "flyylink.offset" to offset.takeIf { it > 0L },
            ),
        )

        /** Asks the sender to resume the transfer [transferId] from [offset]. */
        fun resume(transferId: String, offset: Long): NetworkPacket =
            NetworkPacket(
                "flyylink.share.resume",
                NetworkPacket.body(
                    "transferId" to transferId,
                    "offset" to offset,
                ),
            )

        /** Parses a resume request; null if it isn't one, lacks the id or has a negative offset. */
        fun resumeRequest(packet: NetworkPacket): Pair<String, Long>? {
            if (packet.type != "flyylink.share.resume") return null
            val transferId = packet.string("transferId") ?: return null
            // A missing or negative offset rejects the whole request, while an offset of 0 is
            // accepted.
            val offset = packet.long("offset")?.takeIf { it >= 0L } ?: return null
            return transferId to offset
        }

        /**
         * This carries no filename, so fromPacket on the receiving side parses it as Link, never
         * as File.
         */
        fun link(url: String) = NetworkPacket(
            type = "kdeconnect.share.request",
            body = NetworkPacket.body("url" to url),
        )

        fun text(text: String) = NetworkPacket(
            type = "kdeconnect.share.request",
            body = NetworkPacket.body("text" to text),
        )

        /** Parses an incoming share packet; null if it isn't one or lacks a payload. */
        fun fromPacket(packet: NetworkPacket): Share? {
            // Checking the type first keeps a resume or other packet from being read as a share
            // even when it has a url or text field.
            if (packet.type != "kdeconnect.share.request") return null
            // Fields are checked in the order filename, url, text, so a packet carrying both url
            // and text parses as Link.
            val filename = packet.string("filename")
            if (filename != null) {
                // A filename without a payload size is rejected outright; it does not fall through
                // to the url or text checks.
                val size = packet.payloadSize ?: return null
                return File(
                    filename,
                    size,
                    packet.string("flyylink.transferId"),
                    packet.long("flyylink.offset")?.coerceAtLeast(0L) ?: 0L,
                )
            }
            packet.string("url")?.let { return Link(it) }
            packet.string("text")?.let { return Text(it) }
            return null
        }
    }
}
