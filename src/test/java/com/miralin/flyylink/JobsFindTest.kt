/*
 * Checks the find-my-phone flow end to end under Robolectric. A paired peer sends
 * FindMyPhone.request. The phone then posts notification 2 and plays a sound with the alarm stream
 * at its maximum volume. The notification's single action stops the player and puts the alarm
 * volume back where it was. LinkHarness is started before each test and stopped after it, so each
 * test begins with a fresh link.
 */
package com.miralin.flyylink

import android.app.NotificationManager
import android.media.AudioManager
import com.miralin.flyylink.protocol.FindMyPhone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class JobsFindTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() { LinkHarness.start() }

    @After fun stop() = LinkHarness.stop()

    @Test fun ringsAtFullVolumeUntilStopped() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Volume 2 is below the maximum, so the checks can tell a raise to the maximum from an
        // unchanged level, and can then confirm a restore to exactly 2.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        // Robolectric plays any sound as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var player: android.media.MediaPlayer? = null
        // The create listener captures the MediaPlayer the app builds, so the player's state can
        // still be read after the Stop button is pressed.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        TestPeer.paired().send(FindMyPhone.request())
        waitFor("ringing") { notifications.getNotification(2) != null && player?.isPlaying == true }
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))

        // The notification's Stop button.
        notifications.getNotification(2).actions.single().actionIntent.send()
        waitFor("silence") { notifications.getNotification(2) == null }
        // END means the player was released, not merely paused or stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }
}
