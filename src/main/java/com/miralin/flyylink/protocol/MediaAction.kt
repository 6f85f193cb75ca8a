package com.miralin.flyylink.protocol

/**
 * A playback action in a `kdeconnect.mpris.request`, identified on the wire by its [wire] string.
 */
enum class MediaAction(val wire: String) {
    PLAY_PAUSE("PlayPause"),
    PLAY("Play"),
    PAUSE("Pause"),
    NEXT("Next"),
    PREVIOUS("Previous"),
    STOP("Stop"),
    ;

    companion object {
        /** Exact, case-sensitive match on the wire string. Null or an unknown value gives null. */
        fun fromWire(wire: String?): MediaAction? = entries.firstOrNull { it.wire == wire }
    }
}
