package com.miralin.flyylink.protocol

/**
 * MPRIS player state: the `kdeconnect.mpris` packets.
 *
 * Read side ([fromPacket]) parses the fields `player`, `title`, `artist`, `album`,
 * `isPlaying`, `pos`, `length`, `volume`, the `can*` booleans and `albumArtUrl`.
 *
 * Write side ([toPacket]) encodes the same field names.
 */
data class MediaPlayer(
    val name: String,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val isPlaying: Boolean = false,
    /** Current playback position. */
    val position: Long = 0,
    /** Total track length. */
    val length: Long = 0,
    /** Player volume, if reported. */
    val volume: Int? = null,
    val canPlay: Boolean = true,
    val canPause: Boolean = true,
    val canGoNext: Boolean = false,
    val canGoPrevious: Boolean = false,
    val canSeek: Boolean = false,
    val albumArtUrl: String? = null,
) {
    /** Encode the player state as a `kdeconnect.mpris` packet. */
    fun toPacket(): NetworkPacket = NetworkPacket(
        type = "kdeconnect.mpris",
        body = NetworkPacket.body(
            "player" to name,
            "title" to title,
            "artist" to artist,
            "album" to album,
            "isPlaying" to isPlaying,
            "pos" to position,
            "length" to length,
            "volume" to volume,
            "canPlay" to canPlay,
            "canPause" to canPause,
            "canGoNext" to canGoNext,
            "canGoPrevious" to canGoPrevious,
            "canSeek" to canSeek,
            "albumArtUrl" to albumArtUrl,
        ),
    )

    companion object {
        /** Parse a player-state packet; null if it isn't one or is art-only. */
        fun fromPacket(packet: NetworkPacket): MediaPlayer? {
            // The type is checked first, so any other packet yields null before its body is read.
            if (packet.type != "kdeconnect.mpris") return null
            // Album-art transfer packets carry no player state; ignore those.
            if (packet.bool("transferringAlbumArt") == true) return null
            // A packet without a player name is rejected outright. Every other field falls back to
            // a default.
            val name = packet.string("player") ?: return null
            // Missing fields take the constructor's defaults: empty text, zero position and
            // length, no volume, play and pause allowed, and next, previous and seek not. An empty
            // albumArtUrl becomes null, so callers test only for null.
            return MediaPlayer(
                name = name,
                title = packet.string("title").orEmpty(),
                artist = packet.string("artist").orEmpty(),
                album = packet.string("album").orEmpty(),
                isPlaying = packet.bool("isPlaying") ?: false,
                position = packet.long("pos") ?: 0L,
                length = packet.long("length") ?: 0L,
                volume = packet.int("volume"),
                canPlay = packet.bool("canPlay") ?: true,
                canPause = packet.bool("canPause") ?: true,
                canGoNext = packet.bool("canGoNext") ?: false,
                canGoPrevious = packet.bool("canGoPrevious") ?: false,
                canSeek = packet.bool("canSeek") ?: false,
                albumArtUrl = packet.string("albumArtUrl")?.takeIf { it.isNotEmpty() },
            )
        }
    }
}
