package com.miralin.flyylink

import android.media.session.MediaController
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController

/**
 * STAND-IN for the system's media-session routing, which Robolectric lacks: there a controller's
 * transport controls reach no session, so the presses are recorded here and handed to [onPress],
 * where the player that owns those controls takes them.
 */
@Implements(MediaController.TransportControls::class)
class TransportStandIn {
    @RealObject private lateinit var controls: MediaController.TransportControls

    @Implementation protected fun play() = press("play")
    @Implementation protected fun pause() = press("pause")
    @Implementation protected fun stop() = press("stop")
    @Implementation protected fun skipToNext() = press("next")
    @Implementation protected fun skipToPrevious() = press("previous")
    @Implementation protected fun seekTo(position: Long) = press("seek $position")

    private fun press(what: String) {
        pressed += what
        onPress?.invoke(controls, what)
    }

    companion object {
        val pressed = CopyOnWriteArrayList<String>()

        /** The player's side: the controls pressed and what was pressed. */
        @Volatile var onPress: ((MediaController.TransportControls, String) -> Unit)? = null
    }
}

/**
 * The same routing for a controller's volume, which there reaches no session either: a volume set
 * is handed to [TransportStandIn.onPress] as "volume N", with the controller's transport controls.
 */
@Implements(MediaController::class)
class VolumeStandIn : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController

    @Implementation
    protected fun setVolumeTo(value: Int, flags: Int) {
        TransportStandIn.onPress?.invoke(controller.transportControls, "volume $value")
    }
}
