package com.miralin.flyylink

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PathMeasure
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.AudioSystem
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.VolumeProvider
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.projection.MediaProjectionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.children
import java.io.File
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.PlaybackInfoBuilder
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * The phone start: runs the app under Robolectric as Android runs it on a phone, for a person at a
 * terminal and the desktop stand-in (stubs/DesktopStub.kt). Not a test: its name keeps it out of
 * `mvn test`, and [main] runs it through JUnitCore (the README's "Running the app"). It is the
 * phone and its system: Robolectric, the stand-ins beside it for what Robolectric lacks, and one
 * typed line for each thing that the phone's screen and user, its system UI, its hardware and its
 * other apps do ([USAGE]; the README lists them by job). It runs until its input closes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(
    qualifiers = "w411dp-h891dp",
    shadows = [
        CaptureStandIn::class, TransportStandIn::class, VolumeStandIn::class, CallStandIn::class, SmsStandIn::class,
        NearbyClient::class, HeadsetStandIn::class,
    ],
)
class PhoneHost {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())

    /** Services by class: a second start reaches the one already created, as on Android. */
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    /** The app's activities, the topmost last, and those that something covers. */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val paused = mutableSetOf<ActivityController<out Activity>>()

    /** The app's activity that another app's screen, opened by the app, covers until the user comes back. */
    private var covering: ActivityController<out Activity>? = null

    /** The system's screen-capture consent, as the app starts it. */
    private val capture by lazy { app.getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent().component }

    /** The system dialog over the top activity, started for its result. */
    private var asked: IntentForResult? = null

    /** The notification listener, as the system binds it; [listening] once access is turned on. */
    private val listener = Robolectric.buildService(NotificationMirrorService::class.java).create().get()
    private var listening = false

    /** Other apps' notifications in the tray, by key. */
    private val tray = mutableMapOf<String, StatusBarNotification>()
    private var posts = 0

    /** Other apps' media sessions. */
    private val players = mutableListOf<MediaController>()

    /** Screen control, once turned on, and how many of its gestures and actions were carried out. */
    private var control: ScreenControlService? = null
    private var gestures = 0
    private var globals = 0

    private var toasts = 0
    private var lastFrame = 0L

    /** The phone's speaker: the players that the app made, those of them playing; and the microphone. */
    private val sounds = CopyOnWriteArrayList<MediaPlayer>()
    private val playing = mutableSetOf<MediaPlayer>()
    private var muted = false

    @Test
    fun run() {
        LinkService.discoveryAddress = "127.0.0.1"
        JobsProvider.install("media")
        JobsProvider.install("sms")
        // The phone's SIM: a text sent without one named goes through it.
        ShadowSmsManager.setDefaultSmsSubscriptionId(SIM)
        TransportStandIn.onPress = ::pressed
        // The phone's default alarm sound, which the app falls back to without a ringtone of the user's,
        // and its alarm volume below the maximum, as a phone's is set.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), ShadowMediaPlayer.MediaInfo())
        ShadowMediaPlayer.setCreateListener { player, _ -> sounds += player }
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, ALARM_VOLUME, 0)
        battery(100, false)
        app.registerReceiver(otherApp, IntentFilter().apply { addAction(REPLY); addAction(READ) }, Context.RECEIVER_EXPORTED)
        launch()
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }
        var announced = false
        var last = System.nanoTime()
        while (true) {
            runCatching(::system).onFailure { println("!! ${it.message ?: it}") }
            val port = LinkService.port.value
            if (!announced && port != null) {
                val me = DeviceStore.identity(app)
                println("phone ${me.deviceName} (${me.deviceId}) listening on port $port")
                println("commands: $USAGE")
                announced = true
            }
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            if (line === END) break
            // The main looper's clock keeps pace with the wall clock, so delayed work runs on time.
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            if (!line.isNullOrBlank()) {
                runCatching { command(line.trim()) }.onFailure { println("!! ${it.message ?: it}") }
                looper.idle()
            }
        }
        services.values.forEach { it.destroy() }
    }

    /** What Android and the phone's other apps do between the typed lines. */
    private fun system() {
        startServices()
        startActivities()
        tray()
        sent()
        control()
        mirror()
        speaker()
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("** toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    /**
     * Robolectric only records startService: the services started so far are created here, and
     * those that stopped themselves are destroyed, so that the next start creates them anew.
     */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
                .get().onStartCommand(intent, 0, services.size)
        }
        services.values.removeAll { service -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
    }

    /**
     * Robolectric only records startActivity as well: the app's own activities are created here,
     * another app's is printed, and a system dialog (a permission request, the screen-capture
     * consent, the file picker) waits for `allow`, `deny` or `pick`. Finished activities go, and
     * the one they covered comes back.
     */
    private fun startActivities() {
        while (true) {
            val started = shadowOf(app).nextStartedActivityForResult ?: break
            val intent = started.intent
            when {
                intent.action in DIALOGS || intent.component == capture -> {
                    activities.lastOrNull()?.let(::pause)
                    asked = started
                    println(
                        when (intent.action) {
                            Intent.ACTION_OPEN_DOCUMENT -> "** the file picker is open: pick <file> [file…]"
                            PackageManager.ACTION_REQUEST_PERMISSIONS -> "** asks for " +
                                intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.joinToString { it.substringAfterLast('.') } + ": allow or deny"
                            else -> "** asks to record the screen: allow or deny"
                        },
                    )
                }
                intent.component?.packageName == app.packageName -> open(intent)
                else -> {
                    println("** opened ${listOfNotNull(intent.action, intent.data, intent.type).joinToString(" ")}")
                    cover()
                }
            }
        }
        activities.removeAll { activity ->
            activity.get().isFinishing.also {
                if (it) {
                    if (!paused.remove(activity)) activity.pause()
                    activity.stop().destroy()
                }
            }
        }
        if (asked == null && covering == null) activities.lastOrNull()?.let(::resume)
    }

    /** Starts one of the app's activities as Android does: on top, or into the top one when it is singleTop. */
    private fun open(intent: Intent) {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val top = activities.lastOrNull()
        val singleTop = app.packageManager.getActivityInfo(intent.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
        if (top != null && singleTop && top.get().javaClass == type) {
            top.newIntent(intent)
            return
        }
        top?.let(::pause)
        activities += Robolectric.buildActivity(type, intent).setup()
    }

    private fun pause(activity: ActivityController<out Activity>) {
        if (paused.add(activity)) activity.pause()
    }

    private fun resume(activity: ActivityController<out Activity>) {
        if (paused.remove(activity) && !activity.get().isFinishing) activity.resume()
    }

    /** Another app's screen covers the app's top activity (not one that is finishing): it pauses and stops. */
    private fun cover() {
        if (covering != null) return
        covering = activities.lastOrNull { !it.get().isFinishing }?.also { pause(it); it.stop() }
    }

    /** The user comes back to the app: its activity starts and resumes, once the main looper has seen it covered. */
    private fun uncover() {
        val top = covering ?: return
        covering = null
        looper.idle()
        top.restart()
        resume(top)
    }

    /** The launcher's part: tapping the app's icon brings its screen back, or starts MainActivity as the launcher does. */
    private fun launch() {
        uncover()
        if (activities.isEmpty()) open(Intent.makeMainActivity(ComponentName(app, MainActivity::class.java)))
    }

    /** Answers the dialog: grants what it asks for, or consents to the screen capture; or says no. */
    private fun answer(allow: Boolean) {
        val top = activities.last()
        val dialog = (asked ?: error("no dialog is open")).intent
        val result = when (dialog.action) {
            PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                if (allow) shadowOf(app).grantPermissions(*names)
                Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, names.map(app::checkSelfPermission).toIntArray())
            }
            Intent.ACTION_OPEN_DOCUMENT -> null.also { check(!allow) { "the file picker takes pick <file> [file…]" } }
            else -> if (allow) CaptureStandIn.consent() else null
        }
        shadowOf(top.get()).receiveResult(dialog, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        asked = null
        resume(top)
    }

    /** Answers the file picker with [files], as readable content URIs. */
    private fun pick(files: List<String>) {
        val picker = asked?.takeIf { it.intent.action == Intent.ACTION_OPEN_DOCUMENT } ?: error("no file picker is open")
        val uris = files.map { document(file(it)) }
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activities.last().get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        asked = null
        resume(activities.last())
    }

    /** A file of this computer as another app hands it over: a content URI of the media store stand-in. */
    private fun document(file: File): Uri = app.contentResolver.row(
        MediaStore.Files.getContentUri("external"),
        "_display_name" to file.name, "_size" to file.length(), "mime_type" to mime(file.name), bytes = file.readBytes(),
    )

    private fun file(path: String) = File(path).takeIf { it.isFile } ?: error("no file $path")

    private fun mime(name: String) = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"

    /** A notification that the app dismissed leaves the tray, and the listener is told, as the system does. */
    private fun tray() {
        val now = listener.activeNotifications.orEmpty().associateBy { it.key }
        (tray.keys - now.keys).forEach { key ->
            val gone = tray.remove(key)!!
            println("** notification removed: ${gone.notification.extras.getCharSequence(Notification.EXTRA_TITLE)}")
            if (listening) listener.onNotificationRemoved(gone)
        }
    }

    /** Every notification showing, the newest first: the app's own and other apps'. */
    private fun shade(): List<StatusBarNotification> =
        (app.getSystemService(NotificationManager::class.java).activeNotifications.toList() + tray.values)
            .sortedByDescending { it.postTime }

    private fun showShade() {
        val notes = shade()
        if (notes.isEmpty()) println("** no notifications")
        notes.forEach { sbn ->
            val extras = sbn.notification.extras
            val buttons = sbn.notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
            println("** ${sbn.packageName}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} / ${extras.getCharSequence(Notification.EXTRA_TEXT) ?: ""}$buttons")
        }
    }

    /** Taps the action button labelled [text], else the notification showing it. */
    private fun openNote(text: String) {
        val notes = shade()
        notes.firstNotNullOfOrNull { sbn -> sbn.notification.actions?.firstOrNull { it.title.toString().equals(text, ignoreCase = true) } }
            ?.let { return it.actionIntent.send() }
        val sbn = notes.firstOrNull { sbn ->
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { sbn.notification.extras.getCharSequence(it)?.contains(text, ignoreCase = true) == true }
        } ?: error("no notification shows \"$text\"")
        (sbn.notification.contentIntent ?: error("\"$text\" opens nothing")).send()
        if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) {
            app.getSystemService(NotificationManager::class.java).cancel(sbn.tag, sbn.id)
        }
    }

    /** Another app posts a notification with a Reply action and one more. */
    private fun notify(line: String) {
        val id = ++posts
        val reply = PendingIntent.getBroadcast(app, id, Intent(REPLY), PendingIntent.FLAG_MUTABLE)
        val read = PendingIntent.getBroadcast(app, id, Intent(READ), PendingIntent.FLAG_IMMUTABLE)
        val note = Notification.Builder(app, CHAT).setSmallIcon(R.drawable.lucide_message_square)
            .setContentTitle(line.substringBefore(':').trim()).setContentText(line.substringAfter(':', "").trim())
            .addAction(Notification.Action.Builder(null, "Reply", reply).addRemoteInput(RemoteInput.Builder(REPLY).build()).build())
            .addAction(Notification.Action.Builder(null, "Mark as read", read).build())
            .build()
        val key = shadowOf(listener).addActiveNotification(CHAT, id, note)
        val sbn = listener.activeNotifications.first { it.key == key }
        tray[key] = sbn
        if (listening) listener.onNotificationPosted(sbn)
    }

    /** The other app's side of its notification: what its buttons hand it. */
    private val otherApp = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(REPLY)
            println(if (reply != null) "** $CHAT got the reply \"$reply\"" else "** $CHAT got ${intent.action}")
        }
    }

    /** Another app's media session: paused, with play/pause, next, previous and seek, and its volume. */
    private fun play(player: String, title: String) {
        val controller = MediaSession(app, player).controller
        shadowOf(controller).apply {
            setPackageName(player)
            setPlaybackState(state(PlaybackState.STATE_PAUSED, 0))
            setPlaybackInfo(volume(MEDIA_VOLUME))
            val art = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art).build())
        }
        players += controller
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    private fun state(state: Int, position: Long) = PlaybackState.Builder().setState(state, position, 1f).setActions(
        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO,
    ).build()

    /** A player's volume as a phone's reports it: its current and maximum volume. */
    private fun volume(volume: Int) = PlaybackInfoBuilder.newBuilder()
        .setVolumeType(MediaController.PlaybackInfo.PLAYBACK_TYPE_LOCAL).setVolumeControl(VolumeProvider.VOLUME_CONTROL_ABSOLUTE)
        .setMaxVolume(MEDIA_MAX_VOLUME).setCurrentVolume(volume).build()

    /** The player whose controls were pressed takes the press, as a player app does; a volume is set and told. */
    private fun pressed(controls: MediaController.TransportControls, what: String) {
        val player = players.firstOrNull { it.transportControls === controls } ?: return
        if (what.startsWith("volume")) {
            val info = volume(what.substringAfter(' ').toInt())
            println("** ${player.packageName} got volume ${info.currentVolume}/${info.maxVolume}")
            shadowOf(player).setPlaybackInfo(info)
            shadowOf(player).callbacks.forEach { it.onAudioInfoChanged(info) }
            return
        }
        println("** ${player.packageName} got $what")
        val now = player.playbackState!!
        val next = when {
            what == "play" -> state(PlaybackState.STATE_PLAYING, now.position)
            what == "pause" -> state(PlaybackState.STATE_PAUSED, now.position)
            what.startsWith("seek") -> state(now.state, what.substringAfter(' ').toLong())
            else -> return
        }
        shadowOf(player).executeOnPlaybackStateChanged(next)
    }

    /** A text in the SMS stand-in, in its number's thread (a new one for a new number), as the system keeps it. */
    private fun text(number: String, body: String, type: Int) {
        val sms = Telephony.Sms.CONTENT_URI
        val thread = app.contentResolver.query(sms, arrayOf("thread_id"), "address = ?", arrayOf(number), null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else null }
            ?: app.contentResolver.query(sms, arrayOf("MAX(thread_id)"), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) + 1 }
        app.contentResolver.row(
            sms, "thread_id" to thread, "address" to number, "body" to body, "date" to System.currentTimeMillis(),
            "type" to type, "read" to if (type == Telephony.Sms.MESSAGE_TYPE_INBOX) 0 else 1, "sub_id" to SIM,
        )
    }

    /** Texts that the app sent through SmsManager go into the sent box, as the system does. */
    private fun sent() {
        val system = app.getSystemService(SmsManager::class.java)
        for (manager in listOf(system, system.createForSubscriptionId(SIM))) {
            val sms = shadowOf(manager)
            val params = sms.lastSentMultipartTextMessageParams ?: continue
            sms.clearLastSentMultipartTextMessageParams()
            val body = params.parts.joinToString("")
            println("** text sent to ${params.destinationAddress}: $body")
            text(params.destinationAddress, body, Telephony.Sms.MESSAGE_TYPE_SENT)
        }
    }

    /** Carries out on this screen the gestures and global actions that screen control performed. */
    private fun control() {
        val shadow = shadowOf(control ?: return)
        shadow.gesturesDispatched.drop(gestures).forEach { gesture ->
            gestures++
            val stroke = gesture.description().getStroke(0)
            val measure = PathMeasure(stroke.path, false)
            val bounds = RectF().also { stroke.path.computeBounds(it, true) }
            val from = FloatArray(2).apply { if (!measure.getPosTan(0f, this, null)) { set(0, bounds.left); set(1, bounds.top) } }
            val to = FloatArray(2).apply { if (!measure.getPosTan(measure.length, this, null)) from.copyInto(this) }
            touch(from, to, stroke.duration, "control")
        }
        shadow.globalActionsPerformed.drop(globals).forEach { action ->
            globals++
            println("** control: ${GLOBALS[action] ?: "global action $action"}")
            if (action == AccessibilityService.GLOBAL_ACTION_BACK) back()
        }
    }

    /** A finger on the top window, from [from] to [to] on the screen; printed as [who]'s. */
    private fun touch(from: FloatArray, to: FloatArray, durationMs: Long, who: String) {
        val root = top()
        val at = IntArray(2).also(root::getLocationOnScreen)
        val start = SystemClock.uptimeMillis()
        fun event(action: Int, time: Long, point: FloatArray) {
            val event = MotionEvent.obtain(start, time, action, point[0] - at[0], point[1] - at[1], 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            looper.idle()
        }
        event(MotionEvent.ACTION_DOWN, start, from)
        if (!from.contentEquals(to)) {
            event(MotionEvent.ACTION_MOVE, start + durationMs / 2, floatArrayOf((from[0] + to[0]) / 2, (from[1] + to[1]) / 2))
            // The finger reaches the end before it lifts, so the whole way counts.
            event(MotionEvent.ACTION_MOVE, start + durationMs, to)
        }
        event(MotionEvent.ACTION_UP, start + durationMs, to)
        val where = { p: FloatArray -> "${p[0].toInt()},${p[1].toInt()}" }
        println("** $who: " + if (from.contentEquals(to)) "tap at ${where(from)}" else "swipe from ${where(from)} to ${where(to)}")
    }

    /** While the screen is mirrored, the compositor's part: this screen into the capture surface, a few times a second. */
    private fun mirror() {
        val surface = CaptureStandIn.surface ?: return
        if (!ScreenService.isRunning || System.nanoTime() - lastFrame < FRAME_NS) return
        lastFrame = System.nanoTime()
        runCatching {
            val canvas = surface.lockHardwareCanvas()
            canvas.drawBitmap(screen(), null, Rect(0, 0, CaptureStandIn.width, CaptureStandIn.height), null)
            surface.unlockCanvasAndPost(canvas)
        }
    }

    /** A change made in the system's settings: their screen covers the app's, and the user comes back to it after the change. */
    private fun settings(change: () -> Unit) {
        cover()
        change()
        uncover()
    }

    /** Prints each sound that starts or stops, with its stream's volume, and the microphone when it is muted or on. */
    private fun speaker() {
        val audio = app.getSystemService(AudioManager::class.java)
        sounds.forEach { player ->
            val sound = shadowOf(player)
            val on = sound.state == ShadowMediaPlayer.State.STARTED
            if (on == (player in playing)) return@forEach
            if (on) playing += player else playing -= player
            val stream = sound.audioAttributes?.volumeControlStream ?: AudioManager.STREAM_MUSIC
            println("** sound ${if (on) "on" else "off"}: ${AudioSystem.streamToString(stream)} at volume ${audio.getStreamVolume(stream)}/${audio.getStreamMaxVolume(stream)}")
        }
        sounds.removeAll { shadowOf(it).state == ShadowMediaPlayer.State.END && it !in playing }
        if (audio.isMicrophoneMute != muted) {
            muted = audio.isMicrophoneMute
            println(if (muted) "** microphone muted" else "** microphone on")
        }
    }

    private fun command(line: String) {
        val arg = line.substringAfter(' ', "").trim()
        val args = arg.split(' ').filter(String::isNotEmpty)
        when (line.substringBefore(' ')) {
            "tap" -> tap(arg)
            "type" -> type(arg)
            "back" -> back()
            // The user's finger across the middle of the screen, up (to what is below) or down.
            "swipe" -> top().let { root ->
                val (low, high) = floatArrayOf(root.width / 2f, root.height * 0.75f) to floatArrayOf(root.width / 2f, root.height * 0.25f)
                if (arg == "down") touch(high, low, SWIPE_MS, "touch") else touch(low, high, SWIPE_MS, "touch")
            }
            "shot" -> shot(File(arg))
            "grant" -> settings { shadowOf(app).grantPermissions(if ('.' in arg) arg else "android.permission.$arg") }
            "listener" -> settings {
                Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component(NotificationMirrorService::class.java))
                if (!listening) listener.onListenerConnected()
                listening = true
            }
            "accessibility" -> settings {
                Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, component(ScreenControlService::class.java))
                control = control ?: Robolectric.buildService(ScreenControlService::class.java).create().get().also {
                    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
                }
            }
            "shade" -> showShade()
            "open" -> openNote(arg)
            "launch" -> launch()
            "allow" -> answer(true)
            "deny" -> answer(false)
            "pick" -> pick(args)
            "battery" -> battery(args[0].toInt(), args.getOrNull(1) == "charging")
            "fix" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = args[0].toDouble()
                    longitude = args[1].toDouble()
                    accuracy = 10f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                },
            )
            "call" -> shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(
                CALL_STATES[args[0]] ?: error("call ringing|offhook|idle [number]"), args.getOrNull(1),
            )
            "bluetooth" -> {
                val adapter = app.getSystemService(BluetoothManager::class.java).adapter
                val computer = adapter.getRemoteDevice(args[0])
                shadowOf(computer).setName(arg.substringAfter(' '))
                shadowOf(computer).setBondState(BluetoothDevice.BOND_BONDED)
                val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
                shadowOf(headset).addConnectedDevice(computer)
                shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
                shadowOf(adapter).setEnabled(true)
            }
            "sms" -> text(args[0], arg.substringAfter(' '), Telephony.Sms.MESSAGE_TYPE_INBOX)
            "photo" -> photo(file(arg))
            "notify" -> notify(arg)
            "play" -> play(args[0], arg.substringAfter(' '))
            "copy" -> app.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                File(arg).takeIf { it.isFile }?.let { ClipData.newUri(app.contentResolver, it.name, document(it)) } ?: ClipData.newPlainText("", arg),
            )
            "paste" -> println("** clipboard: " + (app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.let { item ->
                item.uri?.let { uri -> ShareSender.describe(app, listOf(uri)).firstOrNull()?.let { "file ${it.name} (${it.size} bytes) $uri" } } ?: item.text
            } ?: "empty"))
            "share" -> open(
                (File(arg).takeIf { it.isFile }
                    ?.let { Intent(Intent.ACTION_SEND).setType(mime(it.name)).putExtra(Intent.EXTRA_STREAM, document(it)) }
                    ?: Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg))
                    .setClass(app, MainActivity::class.java),
            )
            "nearby" -> println("** " + (NearbyClient.ask(NEARBY_DESKTOP, hex(arg))?.let(::hex) ?: "no answer"))
            else -> println("?? $USAGE")
        }
    }

    /** A picture saved into the gallery (the media store stand-in). */
    private fun photo(file: File) {
        val bytes = file.readBytes()
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, size)
        app.contentResolver.row(
            MediaStore.Files.getContentUri("external"),
            "_display_name" to file.name, "mime_type" to (size.outMimeType ?: mime(file.name)),
            "media_type" to MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, "_size" to bytes.size,
            "width" to size.outWidth, "height" to size.outHeight, "date_added" to System.currentTimeMillis() / 1000,
            bytes = bytes,
        )
    }

    private fun component(type: Class<*>) = ComponentName(app, type).flattenToString()

    /** The battery's state, as the system's sticky broadcast tells it. */
    private fun battery(percent: Int, charging: Boolean) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_AC else 0),
    )

    /** Back, as the system's back key; on another app's screen that the app opened, back to the app. */
    private fun back() {
        if (covering != null) return uncover()
        val root = top()
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    private fun top() = roots().lastOrNull() ?: error("the app shows nothing: it left the screen")

    /** Every window's root view, the topmost last. */
    private fun roots(): List<View> =
        WindowManagerGlobal.getInstance().let { windows -> windows.viewRootNames.mapNotNull(windows::getRootView) }

    /**
     * The Compose nodes of every window, the topmost window's first. Compose lays out while it
     * draws, which nothing here does between shots, so each root is laid out first.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> = roots().reversed().flatMap(::composeRoots).flatMap { root ->
        root.measureAndLayoutForTest()
        root.semanticsOwner.rootSemanticsNode.withChildren()
    }

    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> view.children.flatMap(::composeRoots).toList()
        else -> emptyList()
    }

    private fun SemanticsNode.withChildren(): List<SemanticsNode> = listOf(this) + children.flatMap { it.withChildren() }

    /** What a node shows: its text, content description and field text. */
    private fun SemanticsNode.shows(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Clicks the node showing [text] (whole, else in part), or the nearest clickable around it. */
    private fun tap(text: String) {
        val nodes = nodes()
        val node = nodes.firstOrNull { node -> node.shows().any { it.equals(text, ignoreCase = true) } }
            ?: nodes.firstOrNull { node -> node.shows().any { it.contains(text, ignoreCase = true) } }
            ?: error("nothing shows \"$text\"")
        val clickable = generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
            ?: error("\"$text\" is not clickable")
        // A touch on a disabled control does nothing.
        if (SemanticsProperties.Disabled in clickable.config) error("\"$text\" is disabled")
        clickable.config[SemanticsActions.OnClick].action?.invoke()
    }

    /** Adds [text] to the focused field. */
    private fun type(text: String) {
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
            ?: error("no field has the focus")
        val current = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(current + text))
    }

    /** Every window, drawn in its place on the screen. */
    private fun screen(): Bitmap {
        val roots = roots()
        val screen = roots.firstOrNull() ?: error("the app shows nothing: it left the screen")
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { root ->
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    /** Writes the screen into one PNG. */
    private fun shot(file: File) {
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { screen().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("** wrote ${file.absolutePath}")
    }

    companion object {
        private val USAGE = """
            |screen: tap <text> | type <text> | back | swipe <up|down> | shot <file.png>
            |  system: grant <permission> | listener | accessibility | shade | open <text> | launch | allow | deny | pick <file> [file…]
            |  hardware: battery <percent> [charging] | fix <latitude> <longitude> | call <ringing|offhook|idle> [number]
            |    | bluetooth <address> <name> | nearby <hex>
            |  other apps: sms <number> <text> | photo <file> | notify <title>: <text> | play <player> <title>
            |    | copy <file|text> | paste | share <file|text>
        """.trimMargin()

        /** The SIM's subscription id. */
        private const val SIM = 1

        /** The other app that posts notifications, and what its buttons send it. */
        private const val CHAT = "com.example.chat"
        private const val REPLY = "$CHAT.REPLY"
        private const val READ = "$CHAT.MARK_READ"

        /** The Bluetooth address of the nearby desktop that asks the beacon. */
        private const val NEARBY_DESKTOP = "0A:1B:2C:3D:4E:5F"

        private const val FRAME_NS = 300_000_000L
        private const val SWIPE_MS = 300L

        /** A phone's alarm volume as set (of 7), and a player's at the start (of 15). */
        private const val ALARM_VOLUME = 6
        private const val MEDIA_VOLUME = 5
        private const val MEDIA_MAX_VOLUME = 15

        /** What a system dialog over the app shows as. */
        private val DIALOGS = setOf(PackageManager.ACTION_REQUEST_PERMISSIONS, Intent.ACTION_OPEN_DOCUMENT)

        private val CALL_STATES = mapOf(
            "ringing" to TelephonyManager.CALL_STATE_RINGING,
            "offhook" to TelephonyManager.CALL_STATE_OFFHOOK,
            "idle" to TelephonyManager.CALL_STATE_IDLE,
        )

        private val GLOBALS = mapOf(
            AccessibilityService.GLOBAL_ACTION_BACK to "back",
            AccessibilityService.GLOBAL_ACTION_HOME to "home",
            AccessibilityService.GLOBAL_ACTION_RECENTS to "recents",
            AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS to "notifications",
        )

        @OptIn(ExperimentalStdlibApi::class)
        private fun hex(text: String) = text.hexToByteArray()

        @OptIn(ExperimentalStdlibApi::class)
        private fun hex(bytes: ByteArray) = bytes.toHexString()

        /** Marks the end of the input; compared by identity. */
        private val END = String(charArrayOf('\u0000'))

        /** The start command's entry point (exec:java@phone): runs the host through JUnitCore. */
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(PhoneHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
