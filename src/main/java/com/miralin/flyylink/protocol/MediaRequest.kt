package com.miralin.flyylink.protocol

/**
 * A `kdeconnect.mpris.request` packet (phone → desktop). Wire format:
 *
 *   - Now-playing:  { "player": <name>, "requestNowPlaying": true, "requestVolume": true }
 *   - Refresh list: { "requestPlayerList": true }
 *   - Action:       { "player": <name>, "action": "Pause"|"Play"|… }
 *   - Seek:         { "player": <name>, "SetPosition": <position> }
 *   - Volume:       { "player": <name>, "setVolume": 0-100 }
 *   - Album art:    { "player": <name>, "albumArtUrl": <url> }
 */
data class MediaRequest(
    val player: String? = null,
    val wantsPlayerList: Boolean = false,
    val wantsNowPlaying: Boolean = false,
    val action: MediaAction? = null,
    val seekTo: Long? = null,
    /** Set the player volume 0..100. */
    val volume: Int? = null,
    val albumArtUrl: String? = null,
) {
    /**
     * Only true flags are written, and false ones become null. requestVolume has no field of its
     * own and always equals requestNowPlaying, so fromPacket does not read it back.
     */
    fun toPacket(): NetworkPacket = NetworkPacket(
        type = "kdeconnect.mpris.request",
        body = NetworkPacket.body(
            "player" to player,
            // False flags are passed as null rather than false.
            "requestPlayerList" to wantsPlayerList.takeIf { it },
            "requestNowPlaying" to wantsNowPlaying.takeIf { it },
            // requestVolume is paired with requestNowPlaying.
            "requestVolume" to wantsNowPlaying.takeIf { it },
            "action" to action?.wire,
            "SetPosition" to seekTo,
            "setVolume" to volume,
            "albumArtUrl" to albumArtUrl,
        ),
    )

    /**
     * Each factory fills one request kind and leaves the rest at defaults. volume() clamps, so
     * volume(p, 150) sends setVolume 100 and volume(p, -5) sends 0.
     */
    companion object {
        /** Refresh the player LIST. */
        fun playerList(): MediaRequest = MediaRequest(wantsPlayerList = true)

        /** Request a player's NOW-PLAYING state; pairs it with `requestVolume`. */
        fun nowPlaying(player: String): MediaRequest = MediaRequest(player = player, wantsNowPlaying = true)

        /** Send a playback action to [player]. */
        fun action(player: String, action: MediaAction): MediaRequest =
            MediaRequest(player = player, action = action)

        /** Seek [player] to [position]. */
        fun seek(player: String, position: Long): MediaRequest =
            MediaRequest(player = player, seekTo = position)

        /** Set [player]'s volume, clamped to 0..100. */
        fun volume(player: String, volume: Int): MediaRequest =
            MediaRequest(player = player, volume = volume.coerceIn(0, 100))

        /** Fetch album art for [player] from [url]. */
        fun albumArt(player: String, url: String): MediaRequest =
            MediaRequest(player = player, albumArtUrl = url)

        /** Parse a media request; null if the packet isn't one. */
        fun fromPacket(packet: NetworkPacket): MediaRequest? {
            // Other packet types yield null.
            if (packet.type != "kdeconnect.mpris.request") return null
            // Fields are taken as sent. Absent flags read as false, several request kinds may be
            // set at once, and setVolume is not clamped here the way volume() clamps it.
            return MediaRequest(
                player = packet.string("player"),
                wantsPlayerList = packet.bool("requestPlayerList") ?: false,
                wantsNowPlaying = packet.bool("requestNowPlaying") ?: false,
                action = MediaAction.fromWire(packet.string("action")),
                seekTo = packet.long("SetPosition"),
                volume = packet.int("setVolume"),
                albumArtUrl = packet.string("albumArtUrl"),
            )
        }
    }
}
