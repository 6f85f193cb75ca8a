/*
 * Drives MainActivity under Robolectric through Compose semantics without a Compose test rule.
 * launch builds the activity, and frame advances the main looper, then measures and lays out every
 * Compose root in every window. nodes walks all the semantics trees, so the test can find texts,
 * click, turn pages and type as a user would. Each test starts the link, empties Recent and clears
 * finished FlyyDrop sends, then closes every peer registered through peer before stopping the
 * link. The tests cover pairing, switching devices, sending files, clipboard and links, FlyyDrop,
 * the recent list, a setup card and the share target.
 */
package com.miralin.flyylink

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import com.miralin.flyylink.protocol.Clipboard
import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.TransferProgress
import java.io.File
import java.util.concurrent.TimeUnit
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The home screen and the share target, driven through the Compose semantics of every window
 * (sheets and dialogs are windows of their own), against desktop peers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Peers registered through peer, all closed in stop.
     */
    private val peers = mutableListOf<TestPeer>()
    /**
     * Set by launch; setupCardAsksAfterItsDisclosure uses it to pause and resume the activity.
     */
    private lateinit var screen: ActivityController<MainActivity>

    @Before fun start() {
        LinkHarness.start()
        Recent.clear()
        FlyyDropPlugin.clearFinished()
    }

    @After fun stop() {
        peers.forEach { it.close() }
        LinkHarness.stop()
    }

    @Test fun showsDevicesAndPairs() {
        val mac = peer(TestPeer("Studio Mac").dial())
        // Focused before launch, so the home screen opens on this device.
        DeviceStore.focus(app, mac.device().id)
        launch()
        // until runs a short frame before each check, so the UI can recompose while the test
        // waits.
        until("the unpaired Mac") { shows("Studio Mac") && shows(str(R.string.status_not_paired)) }
        // The Mac asks: the pair sheet answers.
        mac.requestPair()
        until("the pair sheet") { shows(str(R.string.pair_title, "Studio Mac")) }
        click(str(R.string.pair))
        mac.await("kdeconnect.pair") { it.bool("pair") == true }
        // Both conditions must hold: the status has changed, and the pair sheet with its title has
        // closed.
        until("paired") { shows(str(R.string.status_paired)) && !shows(str(R.string.pair_title, "Studio Mac")) }
        // The card unpairs and asks again, showing the code meanwhile.
        click(str(R.string.home_unpair))
        mac.await("kdeconnect.pair") { it.bool("pair") == false }
        until("unpaired") { shows(str(R.string.status_not_paired)) }
        click(str(R.string.pair))
        mac.await("kdeconnect.pair") { it.bool("pair") == true }
        // The text is matched by its prefix only, since the code that follows it is not known to
        // the test.
        until("the code") {
            shows(str(R.string.status_waiting)) && nodes().any { n -> n.texts().any { it.startsWith("Verification code") } }
        }
    }

    @Test fun switchesAndFocuses() {
        val a = peer(TestPeer.paired("Mac A"))
        val b = peer(TestPeer.paired("Mac B"))
        launch()
        // The row choice is read from DeviceStore.switcherStyle straight after the click, with no
        // wait.
        click(str(R.string.home_switch_row))
        assertEquals(SwitcherStyle.ROW, DeviceStore.switcherStyle.value)
        click("Mac B")
        assertEquals(b.id, DeviceStore.focusId.value)
        click(str(R.string.home_switch_carousel))
        // In carousel style only the focused device's page is shown, so Mac A is absent.
        until("the carousel on Mac B") { shows("Mac B") && !shows("Mac A") }
        // Turning the page focuses its device; a focus set elsewhere turns the page.
        nodes().first { SemanticsActions.PageLeft in it.config }.config[SemanticsActions.PageLeft].action!!()
        until("Mac A focused") { DeviceStore.focusId.value == a.id && shows("Mac A") }
        DeviceStore.focus(app, b.id)
        until("the page of Mac B") { shows("Mac B") && !shows("Mac A") }
    }

    @Test fun sendsPickedFiles() {
        val mac = peer(TestPeer.paired())
        val activity = launch()
        click(str(R.string.home_send_files))
        // The click starts a document picker for a result; the test answers it below with a
        // FileProvider URI.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val file = File(app.cacheDir, "clipboard/notes.txt").apply { parentFile!!.mkdirs(); writeText("hello files") }
        val uri = FileProvider.getUriForFile(app, "com.miralin.flyylink.files", file)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        val offer = mac.await("kdeconnect.share.request") { it.string("filename") == "notes.txt" }
        assertEquals("hello files", String(mac.receivePayload(offer)))
    }

    @Test fun sendsClipboardAndText() {
        val mac = peer(TestPeer.paired())
        launch()
        click(str(R.string.home_clipboard))
        // With nothing on the clipboard, the click sends nothing and a toast says so.
        assertEquals(str(R.string.clipboard_empty), ShadowToast.getTextOfLatestToast())
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "copied"))
        click(str(R.string.home_clipboard))
        assertEquals(str(R.string.clipboard_sent), ShadowToast.getTextOfLatestToast())
        assertEquals("copied", Clipboard.content(mac.await("kdeconnect.clipboard")))
        // The link dialog keeps Send off until something is typed.
        click(str(R.string.home_open_link))
        // node finds Send by its text and click action, and Disabled in its config shows it is
        // off.
        assertTrue(SemanticsProperties.Disabled in node(str(R.string.send)).config)
        // Because nodes lists the newest window first, the first node accepting SetText is the
        // dialog's field; settle then lets Send become enabled.
        nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText]
            .action!!(AnnotatedString("https://example.org"))
        settle()
        click(str(R.string.send))
        assertEquals("https://example.org", mac.await("kdeconnect.share.request").string("url"))
    }

    @Test fun flyyDropReceivingAsksAndOffers() {
        launch()
        click(str(R.string.flyydrop_ten_minutes))
        assertEquals(FlyyDrop.Receiving.EVERYONE_FOR_10_MINUTES, FlyyDropPlugin.receiving.value)
        // The remaining-time label for 10 minutes is built from the same plural resource, so the
        // test matches whatever form the resources give.
        assertTrue(shows(app.resources.getQuantityString(R.plurals.flyydrop_minutes_left, 10, 10)))
        // A stranger may ask now; the ask is answered from the screen.
        val stranger = peer(TestPeer("Stranger").dial())
        val items = listOf(FlyyDrop.Item("photo.jpg", 2048))
        stranger.send(FlyyDrop().request(LinkHarness.phoneId, items))
        // The summary is built by the plugin from the same items; the offer's ids are left empty,
        // and the match shows they do not change the summary.
        val summary = FlyyDropPlugin.summary(app, FlyyDrop.Offer("", "", items))
        until("the ask") { shows(str(R.string.flyydrop_ask_title, "Stranger")) && shows(summary) }
        click(str(R.string.flyydrop_accept))
        assertEquals(true, stranger.await("flyylink.flyydrop.response").bool("accept"))
        // An offer of ours waits and can be taken back.
        FlyyDropPlugin.send(stranger.id, emptyList(), "hi")
        until("our offer") { shows(str(R.string.flyydrop_waiting)) }
        click(str(R.string.cancel))
        // Cancelling on the screen sends flyylink.flyydrop.cancel to the stranger.
        stranger.await("flyylink.flyydrop.cancel")
        click(str(R.string.flyydrop_off))
        assertEquals(FlyyDrop.Receiving.OFF, FlyyDropPlugin.receiving.value)
    }

    @Test fun recentOpensAndClears() {
        val activity = launch()
        val link = Uri.parse("https://example.org/a")
        // 1024 of 4096 bytes, with the last two fields null.
        val reading = TransferProgress.Snapshot(1024, 4096, null, null)
        Recent.put(RecentItem(1_000, RecentItem.Kind.LINK, "example.org", "From Mac", uri = link))
        Recent.put(RecentItem(1_001, RecentItem.Kind.SENDING, "big.zip", "Sending", progress = reading))
        settle()
        // Only the two titles are kept, in semantics order, so big.zip at 1,001 must come before
        // example.org at 1,000.
        val titles = nodes().flatMap { it.texts() }.filter { it == "example.org" || it == "big.zip" }
        assertEquals(listOf("big.zip", "example.org"), titles)
        assertTrue(shows(TransferText.describe(app, reading)))
        click("example.org")
        assertEquals(link, shadowOf(activity).nextStartedActivity.data)
        click(str(R.string.home_clear))
        // Clear removes the finished link item but keeps big.zip, which is still SENDING.
        assertFalse(shows("example.org"))
        assertTrue(shows("big.zip"))
    }

    @Test fun setupCardAsksAfterItsDisclosure() {
        val activity = launch()
        click(str(R.string.setup_location))
        assertTrue(shows(str(R.string.location_disclosure_title)))
        click(str(R.string.control_disclosure_decline))
        assertFalse(shows(str(R.string.location_disclosure_title)))
        // Declining leads to no permission request at all.
        assertNull(shadowOf(activity).lastRequestedPermission)
        click(str(R.string.setup_location))
        click(str(R.string.control_disclosure_accept))
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            asked)
        // Granted, the card goes on the next return to the screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The pause and the resume are each settled, so the resumed screen recomposes before the
        // check.
        screen.pause()
        settle()
        screen.resume()
        settle()
        assertFalse(shows(str(R.string.setup_location)))
    }

    @Test fun shareTargetSendsAndFlyyDrops() {
        val mac = peer(TestPeer.paired("Mac"))
        val near = peer(TestPeer("Nearby PC").dial())
        // Its result is unused; the call is made before launch, so the sheet is built after it.
        near.device()
        launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello there"))
        assertTrue(shows(str(R.string.share_send_to)))
        // The unpaired device is offered it through FlyyDrop, and the sheet shows the answer.
        click("Nearby PC")
        // The shared text travels in the FlyyDrop request itself, under text.
        val ask = near.await("flyylink.flyydrop.request")
        assertEquals("hello there", ask.string("text"))
        until("waiting") { shows(str(R.string.flyydrop_waiting)) }
        // A refusal with reason busy, sent as the peer's own answer to that request id.
        val busy = NetworkPacket.body("id" to ask.string("id"), "accept" to false, "reason" to "busy")
        near.send(NetworkPacket("flyylink.flyydrop.response", busy))
        until("busy") { shows(str(R.string.flyydrop_busy)) }
        // Send all goes to the paired peer and closes the sheet.
        click(str(R.string.share_send_all))
        assertEquals("hello there", mac.await("kdeconnect.share.request").string("text"))
        assertFalse(shows(str(R.string.share_send_to)))
        // Home lists the refused offer until cleared.
        click(str(R.string.home_clear))
        assertFalse(shows(str(R.string.flyydrop_busy)))
    }

    private fun peer(peer: TestPeer) = peer.also { peers += it }

    private fun launch(intent: Intent? = null): MainActivity {
        // setup runs create, start, post-create, resume and visible, and settle then lets the
        // first frames compose.
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
        return screen.get()
    }

    private fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Runs the main looper with the clock moving, so Compose gets its frames and animations end. */
    private fun settle() = repeat(20) { frame(50) }

    /**
     * Each poll advances 20 ms and lays out before checking, so the condition sees an up-to-date
     * tree.
     */
    private fun until(what: String, condition: () -> Boolean) = waitFor(what) { frame(20); condition() }

    /**
     * Robolectric does not draw, and Compose measures and lays out when drawn: what drawing would do
     * is done here, as Compose's own test rule does.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun frame(ms: Long) {
        // Advances the main looper's clock by ms and runs the tasks that fall due, Compose's frame
        // callbacks among them.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        roots().forEach { it.measureAndLayoutForTest() }
    }

    /**
     * Window views reversed, so the newest window, such as a sheet or dialog, comes first, and
     * first() finds its nodes before the screen's.
     */
    private fun roots() = WindowManagerGlobal.getInstance().windowViews.reversed().flatMap(::composeRoots)

    /** Every semantics node of every window, the newest window first. */
    private fun nodes(): List<SemanticsNode> = roots().flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    /**
     * Walks a window's view tree looking for Compose roots, and does not search inside a root once
     * found.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order, with each node listed before its children.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    /**
     * Joins texts and content descriptions, so an icon labelled only by its description can be
     * found and clicked too.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun shows(text: String) = nodes().any { text in it.texts() }

    /**
     * The first clickable node with this exact text, searching the newest window first; a label
     * with the same text but no click action is skipped.
     */
    private fun node(text: String) = nodes().first { text in it.texts() && SemanticsActions.OnClick in it.config }

    private fun click(text: String) {
        // Runs the click action directly, then settles so the result is composed before the next
        // step.
        node(text).config[SemanticsActions.OnClick].action!!()
        settle()
    }
}
