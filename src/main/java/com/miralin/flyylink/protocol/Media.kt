package com.miralin.flyylink.protocol

/**
 * The `kdeconnect.mpris` packets that are not one player's state (that is [MediaPlayer]).
 */
object Media {
    /** The names of the phone's players, so the desktop knows which it can ask about. */
    fun playerListPacket(names: List<String>): NetworkPacket = NetworkPacket(
        type = PacketType.MPRIS,
        body = NetworkPacket.body("playerList" to names),
    )

    /**
     * The album art at [url] for [player], sent as the payload. `transferringAlbumArt` marks it as
     * carrying no player state, so [MediaPlayer.fromPacket] skips it.
     */
    fun albumArtPacket(player: String, url: String): NetworkPacket = NetworkPacket(
        type = PacketType.MPRIS,
        body = NetworkPacket.body(
            "player" to player,
            "albumArtUrl" to url,
            "transferringAlbumArt" to true,
        ),
    )
}
