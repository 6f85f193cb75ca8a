package com.miralin.flyylink

import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * STAND-IN for the system's screen capture, which Robolectric lacks. It replaces (1) the consent
 * dialog's result: a projection token of our own, and (2) the compositor that fills the virtual
 * display's surface with the screen: [draw] paints a picture into the surface ScreenService gave,
 * of [width] x [height]. Everything after that (ImageReader, JPEG, framing, streaming) is the
 * service's own code.
 */
@Implements(MediaProjection::class)
class CaptureStandIn {
    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay {
        CaptureStandIn.surface = surface
        CaptureStandIn.width = width
        CaptureStandIn.height = height
        return RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
            .createVirtualDisplay(name, width, height, dpi, surface, flags)
    }

    companion object {
        @Volatile var surface: Surface? = null
        @Volatile var width = 0
        @Volatile var height = 0

        fun draw(color: Int) = surface!!.run { unlockCanvasAndPost(lockHardwareCanvas().apply { drawColor(color) }) }

        fun consent(): Intent = Intent().putExtras(Bundle().apply {
            val token = Binder().apply { attachInterface(object : IMediaProjection.Default() {}, IMediaProjection.Stub.DESCRIPTOR) }
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token)
        })
    }
}
