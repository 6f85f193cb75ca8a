/*
 * Builds and parses the screen mirroring control packets. The start and stop methods produce
 * `flyylink.screen.request` packets, and started and stopped produce `flyylink.screen` status
 * packets. On the receiving side, request and info turn packets back into a Request or an Info,
 * and both return null for any other packet type. Parsing fills missing fields with the same
 * defaults the builders use and clamps numbers into fixed ranges.
 */
package com.miralin.flyylink.protocol

/**
 * Screen mirroring control packets: `flyylink.screen.request` asks the other side to
 * start or stop, and `flyylink.screen` describes the running (or stopped) session.
 */
object Screen {

    enum class Action(val wire: String) {
        START("start"), STOP("stop");
    }

    /** Video codec names. */
    const val H264 = "h264"
    const val JPEG = "jpeg"

    data class Request(
        val action: Action,
        val maxSize: Int = MAX_SIZE,
        val bitrate: Int = BITRATE,
        val audio: Boolean = false,
    )

    /**
     * The reply.  [audioRate]/[audioChannels] are non-zero only when the packet announces
     * `pcm16le` audio.  [platform] is whatever the sender reported, if anything.
     */
    data class Info(
        val width: Int,
        val height: Int,
        val running: Boolean,
        val audioRate: Int = 0,
        val audioChannels: Int = 0,
        val codec: String = H264,
        val platform: String? = null,
    ) {
        /**
         * Both values must be positive; info leaves them at 0 unless the packet named `pcm16le`
         * audio.
         */
        val hasAudio get() = audioRate > 0 && audioChannels > 0
    }

    fun start(
        maxSize: Int = MAX_SIZE,
        bitrate: Int = BITRATE,
        audio: Boolean = false,
    ): NetworkPacket {
        val pairs = mutableListOf<Pair<String, Any>>(
            "action" to Action.START.wire,
            "maxSize" to maxSize,
            "bitrate" to bitrate,
        )
        // The key is sent only when true; request reads a missing key as false, so leaving it out
        // is the same as sending false.
        if (audio) pairs += "audio" to true
        return NetworkPacket("flyylink.screen.request", NetworkPacket.body(*pairs.toTypedArray()))
    }

    fun stop() = NetworkPacket("flyylink.screen.request", NetworkPacket.body("action" to Action.STOP.wire))

    fun request(packet: NetworkPacket): Request? {
        if (packet.type != "flyylink.screen.request") return null
        // A missing or unrecognised action makes the whole packet unreadable, so it returns null
        // rather than a default request.
        val action = Action.entries.firstOrNull { it.wire == packet.string("action") } ?: return null
        // Values are clamped rather than rejected: a maxSize of 10000 becomes 4096, and a bitrate
        // of 100_000 becomes 500_000.
        return Request(
            action = action,
            maxSize = (packet.int("maxSize") ?: MAX_SIZE).coerceIn(320, 4096),
            bitrate = (packet.int("bitrate") ?: BITRATE).coerceIn(500_000, 50_000_000),
            audio = packet.bool("audio") ?: false,
        )
    }

    /** Announces a running session with its picture size and, optionally, its audio format. */
    fun started(
        width: Int,
        height: Int,
        audio: Boolean = false,
        codec: String = H264,
        platform: String? = null,
    ): NetworkPacket {
        val pairs = mutableListOf<Pair<String, Any>>(
            "width" to width, "height" to height,
            "codec" to codec, "running" to true,
        )
        // When platform is left out, info reads it back as null.
        if (platform != null) pairs += "platform" to platform
        if (audio) {
            // Raw 16-bit little-endian PCM.
            pairs.addAll(
                listOf(
                    "audioCodec" to "pcm16le",
                    "audioRate" to AUDIO_RATE,
                    "audioChannels" to AUDIO_CHANNELS,
                )
            )
        }
        return NetworkPacket("flyylink.screen", NetworkPacket.body(*pairs.toTypedArray()))
    }

    /**
     * Only running is sent, so info fills in width and height as 0 and the codec as H264.
     */
    fun stopped() = NetworkPacket("flyylink.screen", NetworkPacket.body("running" to false))

    fun info(packet: NetworkPacket): Info? {
        if (packet.type != "flyylink.screen") return null
        // Rate and channels are ignored for any other audioCodec, so an announced rate alone does
        // not make hasAudio true.
        val pcm = packet.string("audioCodec") == "pcm16le"
        return Info(
            packet.int("width") ?: 0,
            packet.int("height") ?: 0,
            packet.bool("running") ?: false,
            if (pcm) (packet.int("audioRate") ?: 0).coerceIn(0, 192_000) else 0,
            if (pcm) (packet.int("audioChannels") ?: 0).coerceIn(0, 8) else 0,
            packet.string("codec") ?: H264,
            packet.string("platform"),
        )
    }

    const val MAX_SIZE = 1600
    const val BITRATE = 8_000_000
    const val AUDIO_RATE = 48_000
    const val AUDIO_CHANNELS = 2
    const val STREAM = -1L
}
