/*
 * Tests the notification listener service as the one path for both notification mirroring and
 * media control. A posted notification is mirrored to a paired peer with its icon sent as a
 * payload. The peer's reply and action requests come back as broadcasts of the notification's
 * PendingIntents, and its dismiss request clears the notification, after which a cancel packet
 * follows. Media sessions known to MediaSessionManager are listed to the peer, can be controlled,
 * and send their album art. After each test the listener is disconnected and the main looper
 * drained before the link stops.
 */
package com.miralin.flyylink

import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import com.miralin.flyylink.protocol.MediaAction
import com.miralin.flyylink.protocol.MediaPlayer
import com.miralin.flyylink.protocol.MediaRequest
import com.miralin.flyylink.protocol.NotificationRequests
import com.miralin.flyylink.protocol.PhoneNotification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Notifications and media players, both reached through the notification listener. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TransportStandIn::class])
class JobsNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created but not connected: each test calls onListenerConnected itself, after its own setup.
     */
    private val listener = Robolectric.buildService(NotificationMirrorService::class.java).create().get()
    /**
     * A small 8×8 bitmap serves as both the large icon and the album art, which are hashed and
     * sent as payloads.
     */
    private val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

    @Before fun start() { LinkHarness.start() }

    @After fun stop() {
        listener.onListenerDisconnected()
        ShadowLooper.idleMainLooper()
        LinkHarness.stop()
    }

    @Test fun mirrorsDismissesRepliesAndActions() {
        val mac = TestPeer.paired()
        listener.onListenerConnected()
        // Reply must be mutable because RemoteInput results are filled into its intent when it is
        // sent; Archive has no input and stays immutable.
        val reply = PendingIntent.getBroadcast(app, 1, Intent("reply"), PendingIntent.FLAG_MUTABLE)
        val archive = PendingIntent.getBroadcast(app, 2, Intent("archive"), PendingIntent.FLAG_IMMUTABLE)
        val posted = Notification.Builder(app, "chat").setSmallIcon(R.drawable.lucide_bell)
            .setContentTitle("Ann").setContentText("Lunch?").setLargeIcon(bitmap)
            .addAction(Notification.Action.Builder(null, "Reply", reply)
                .addRemoteInput(RemoteInput.Builder("answer").build()).build())
            .addAction(Notification.Action.Builder(null, "Archive", archive).build())
            .build()
        // As the system does: the tray holds it, then the listener hears of it.
        shadowOf(listener).addActiveNotification("com.example.chat", 7, posted)
        // The key of this StatusBarNotification is what the mirrored id, the action request and
        // the dismiss request all refer to.
        val sbn = listener.activeNotifications.single()
        listener.onNotificationPosted(sbn)

        val note = mac.await("kdeconnect.notification")
        val mirrored = PhoneNotification.fromPacket(note)!!
        assertEquals(listOf("Ann", "Lunch?", sbn.key), listOf(mirrored.title, mirrored.text, mirrored.id))
        // Only Archive is listed: the Reply action, which has a RemoteInput, is carried as replyId
        // instead.
        assertEquals(listOf("Archive"), mirrored.actions)
        // The iconHash in the packet must equal the hash of the payload bytes the peer receives.
        assertEquals(mirrored.iconHash, PhoneNotification.iconHash(mac.receivePayload(note)))

        mac.send(NotificationRequests.reply(mirrored.replyId!!, "Yes"))
        mac.send(NotificationRequests.action(sbn.key, "Archive"))
        // Returns the first broadcast with the given action among those the app has sent, or null.
        val sent = { action: String -> shadowOf(app).broadcastIntents.firstOrNull { it.action == action } }
        waitFor("reply and action") { sent("reply") != null && sent("archive") != null }
        assertEquals("Yes", RemoteInput.getResultsFromIntent(sent("reply")!!)!!.getCharSequence("answer"))

        mac.send(NotificationRequests.dismiss(sbn.key))
        waitFor("dismissal") { listener.activeNotifications.isEmpty() }
        // The removal is delivered by hand, as the post was above; only then is the cancel packet
        // awaited.
        listener.onNotificationRemoved(sbn)
        assertEquals(sbn.key, PhoneNotification.cancelledId(mac.await("kdeconnect.notification")))
    }

    @Test fun listsControlsAndSendsArtOfPlayers() {
        val mac = TestPeer.paired()
        val session = MediaSession(app, "player")
        shadowOf(session.controller).apply {
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f)
                .setActions(PlaybackState.ACTION_PLAY_PAUSE).build())
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap).build())
        }
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(session.controller)
        listener.onListenerConnected()

        // The first mpris packet with a non-empty playerList names the single player, and its
        // state comes in a later packet carrying that name.
        val name = mac.await("kdeconnect.mpris") { it.stringList("playerList").isNotEmpty() }.stringList("playerList").single()
        val player = MediaPlayer.fromPacket(mac.await("kdeconnect.mpris") { it.string("player") == name })!!
        assertEquals("Song", player.title)
        mac.send(MediaRequest.action(name, MediaAction.PLAY_PAUSE).toPacket())
        // TransportStandIn.pressed records the transport controls used; PLAY_PAUSE on the paused
        // player must come out as play.
        waitFor("play") { TransportStandIn.pressed == listOf("play") }
        mac.send(MediaRequest.albumArt(name, player.albumArtUrl!!).toPacket())
        val art = mac.await("kdeconnect.mpris") { it.bool("transferringAlbumArt") == true }
        assertEquals(player.albumArtUrl, "flyylink://art/" + PhoneNotification.iconHash(mac.receivePayload(art)))
        session.release()
    }
}
