package com.miralin.flyylink

import android.media.session.MediaController
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * STAND-IN for the system's media-session routing, which Robolectric lacks: there a controller's
 * transport controls reach no session, so the presses are recorded here.
 */
@Implements(MediaController.TransportControls::class)
class TransportStandIn {
    @Implementation protected fun play() { pressed += "play" }

    companion object { val pressed = CopyOnWriteArrayList<String>() }
}
