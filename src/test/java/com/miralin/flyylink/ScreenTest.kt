/*
 * Runs screen mirroring end to end under Robolectric against a paired TestPeer. START raises a
 * consent notification; the test opens ScreenCaptureActivity from it, answers the consent dialog
 * and builds ScreenService from the intent the activity started, as Android would. CaptureStandIn,
 * installed as a shadow, gives the consent data and draws frames, which are pulled over
 * PayloadTransfer and split by ScreenFrame.Reader. ScreenControlService is connected by hand for
 * input. tearDown waits for ScreenService.isRunning to clear, so no mirror outlives its test.
 */
package com.miralin.flyylink

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.os.Looper
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PayloadTransfer
import com.miralin.flyylink.protocol.Screen
import com.miralin.flyylink.protocol.ScreenFrame
import com.miralin.flyylink.protocol.ScreenInput
import java.io.OutputStream
import java.net.InetAddress
import java.time.Duration
import java.util.Collections
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics lets BitmapFactory decode the streamed JPEG into real pixels, whose colour
 * startStreamsFramesUntilStop checks.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CaptureStandIn::class])
class ScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var peer: TestPeer
    private lateinit var service: ServiceController<ScreenService>

    @Before
    fun setUp() {
        // CaptureStandIn holds its surface in class-wide state that outlives a test, so each test
        // starts with none.
        CaptureStandIn.surface = null
        LinkHarness.start()
        peer = TestPeer.paired()
    }

    @After
    fun tearDown() {
        // Wrapped because a test may have closed the peer already, and sending then throws; the
        // wait still holds tearDown until the mirror is down.
        runCatching { peer.send(Screen.stop()) }
        waitFor("the mirror to stop") { !ScreenService.isRunning }
        peer.close()
        LinkHarness.stop()
    }

    /**
     * The pending consent request, null before START arrives and after opening the activity has
     * cleared it.
     */
    private fun ask(): Notification? = notifications.allNotifications.firstOrNull { it.channelId == LinkService.SCREEN_CHANNEL_ID }

    /** The desktop's START, the ask, its tap and the consent dialog's answer. */
    private fun consent(resultCode: Int, data: Intent?, start: NetworkPacket = Screen.start()) {
        peer.send(start)
        waitFor("the ask") { ask() != null }
        assertTrue(ask()!!.extras.getString(Notification.EXTRA_TEXT)!!.contains(peer.name))
        // Opens the activity from the notification's content intent, as a tap does, running it
        // through create, start and resume.
        val activity = Robolectric.buildActivity(ScreenCaptureActivity::class.java, shadowOf(ask()!!.contentIntent).savedIntent).setup().get()
        assertNull(ask())
        // Answers the activity's request for a result, the system consent dialog, with the given
        // code and data.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        assertTrue(activity.isFinishing)
    }

    /** Mirroring as Android starts it, from the intent the activity started; the started packet. */
    private fun mirror(start: NetworkPacket = Screen.start()): NetworkPacket {
        consent(Activity.RESULT_OK, CaptureStandIn.consent(), start)
        // Robolectric records the activity's service start without running it, so the service is
        // built from that intent and given start id 1.
        service = Robolectric.buildService(ScreenService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(ScreenService.isRunning)
        // Takes the status saying running is true; other screen packets queued before it stay for
        // later awaits.
        return peer.await("flyylink.screen") { it.bool("running") == true }
    }

    /** What Android does when the user turns screen control on in Accessibility settings. */
    private fun turnOn(control: ScreenControlService) {
        // onServiceConnected is protected in AccessibilityService, so it is reached by reflection.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(control)
    }

    @Test
    fun startStreamsFramesUntilStop() {
        // Robolectric's screen is 320 x 470, so the smallest maxSize scales it down.
        val started = mirror(Screen.start(maxSize = 320))
        val info = Screen.info(started)!!
        assertEquals(320, maxOf(info.width, info.height))
        // Robolectric's phone has no H264 encoder, so pictures go as JPEG.
        assertEquals(Screen.JPEG, info.codec)
        val frames = Collections.synchronizedList(mutableListOf<ScreenFrame>())
        val reader = ScreenFrame.Reader()
        val desktop = thread {
            val sink = object : OutputStream() {
                // Single bytes go through the array write, so every byte reaches the reader, which
                // hands back only whole frames.
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                override fun write(b: ByteArray, off: Int, len: Int) { frames += reader.feed(b, off, len) }
            }
            // receive blocks until the phone ends the stream, so this thread finishing shows that
            // stop closed it; Screen.STREAM is passed where receivePayload passes the payload
            // size.
            PayloadTransfer(peer.certificate).receive(
                InetAddress.getLoopbackAddress(), started.payloadPort!!, Screen.STREAM, peer.phoneCertificate, sink,
            )
        }
        CaptureStandIn.draw(Color.GREEN)
        waitFor("a frame on the desktop") { frames.isNotEmpty() }
        assertTrue(frames[0].isKey)
        val picture = BitmapFactory.decodeByteArray(frames[0].data, 0, frames[0].data.size)
        assertEquals(info.width to info.height, picture.width to picture.height)
        val pixel = picture.getPixel(1, 1)
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60)

        peer.send(Screen.stop())
        peer.await("flyylink.screen") { it.bool("running") == false }
        desktop.join(10_000)
        assertFalse("the stream ended", desktop.isAlive)
        assertFalse(ScreenService.isRunning)
    }

    @Test
    fun stopEndsAMirrorNobodyCollects() {
        mirror()
        // More frames than the stream holds, and no desktop reads them.
        repeat(70) { CaptureStandIn.draw(Color.RED) }
        // Passes only if stop still goes through while the stream is backed up with no reader, and
        // the stopped status arrives.
        peer.send(Screen.stop())
        peer.await("flyylink.screen") { it.bool("running") == false }
    }

    @Test
    fun notificationStopOrDeviceLeavingEndsMirror() {
        mirror()
        // The foreground notification has one action, the stop; its intent reaches the running
        // service as a second start command, start id 2.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
        service.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        peer.await("flyylink.screen") { it.bool("running") == false }
        assertFalse(ScreenService.isRunning)
        mirror()
        peer.close()
        // Closing the socket is the device leaving; each poll moves the main looper's clock one
        // second, so delayed work there can run.
        waitFor("the mirror to end with the device") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            !ScreenService.isRunning
        }
    }

    @Test
    fun cancelledOrWithdrawnConsentStartsNothing() {
        consent(Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        // The desktop withdraws between the consent and the service's start.
        consent(Activity.RESULT_OK, CaptureStandIn.consent())
        // STOP lands after the consent but before the service starts: the pending request goes,
        // and the service then started with the consent stops itself without mirroring.
        peer.send(Screen.stop())
        waitFor("the request withdrawn") { ScreenPlugin.pending == null }
        val service = Robolectric.buildService(ScreenService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertFalse(ScreenService.isRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tapAndKeyReachControl() {
        mirror()
        val control = Robolectric.buildService(ScreenControlService::class.java).create().get()
        turnOn(control)
        peer.send(ScreenInput.Tap(0.5, 0.25).toPacket())
        peer.send(ScreenInput.Key(ScreenInput.BACK).toPacket())
        // Packets are handled in order, so once the later key shows, the tap before it has been
        // dispatched too.
        waitFor("the key") { shadowOf(control).globalActionsPerformed.isNotEmpty() }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(control).globalActionsPerformed)
        val tap = RectF().also { shadowOf(control).gesturesDispatched.single().description().getStroke(0).path.computeBounds(it, true) }
        val screen = app.resources.displayMetrics
        // Fractions scale the last pixel index: on a 320 x 470 screen, x = 319 * 0.5 = 159.5 and y
        // = 469 * 0.25 = 117.25.
        assertEquals((screen.widthPixels - 1) * 0.5f, tap.left, 0.5f)
        assertEquals((screen.heightPixels - 1) * 0.25f, tap.top, 0.5f)
    }

    @Test
    fun inputDroppedWithoutMirrorOrControlOrOutOfRange() {
        val control = Robolectric.buildService(ScreenControlService::class.java).create()
        turnOn(control.get())
        // Dropped, since no mirror is running yet.
        peer.send(ScreenInput.Key(ScreenInput.BACK).toPacket())
        mirror()
        // Dropped, since 1.5 lies off the screen.
        peer.send(ScreenInput.Tap(1.5, 0.5).toPacket())
        peer.send(ScreenInput.Key(ScreenInput.HOME).toPacket())
        waitFor("the key") { shadowOf(control.get()).globalActionsPerformed.isNotEmpty() }
        // With control gone, the BACK sent next is dropped.
        control.destroy()
        peer.send(ScreenInput.Key(ScreenInput.BACK).toPacket())
        peer.send(Screen.stop())
        // Waiting for the stopped status puts the checks after every input above has been handled.
        peer.await("flyylink.screen") { it.bool("running") == false }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(control.get()).globalActionsPerformed)
        assertTrue(shadowOf(control.get()).gesturesDispatched.isEmpty())
    }
}
