package com.miralin.flyylink

import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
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
import java.time.Duration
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The phone start: runs the app under Robolectric as Android runs it on a phone, for a person at a
 * terminal and the desktop stand-in (stubs/DesktopStub.kt). Not a test: its name keeps it out of
 * `mvn test`, and [main] runs it through JUnitCore (the README's "Running the app"). Each typed line
 * stands for the screen and touch: `tap <text>`, `type <text>`, `back`, `shot <file.png>`; and for
 * what a user does in the system's settings: `grant <permission>`, `listener`. It runs until its
 * input closes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class PhoneHost {
    private val app = RuntimeEnvironment.getApplication()

    /** Services by class: a second start reaches the one already created, as on Android. */
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    @Test
    fun run() {
        LinkService.discoveryAddress = "127.0.0.1"
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put(END)
        }
        var announced = false
        var last = System.nanoTime()
        while (true) {
            startServices()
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

    /** Robolectric only records startService: the services started so far are created here. */
    private fun startServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
                .get().onStartCommand(intent, 0, services.size)
        }
    }

    private fun command(line: String) {
        val arg = line.substringAfter(' ', "").trim()
        when (line.substringBefore(' ')) {
            "tap" -> tap(arg)
            "type" -> type(arg)
            "back" -> roots().last().let { root ->
                root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            "shot" -> shot(File(arg))
            "grant" -> shadowOf(app).grantPermissions(if ('.' in arg) arg else "android.permission.$arg")
            "listener" -> Robolectric.buildService(NotificationMirrorService::class.java).create().get().onListenerConnected()
            else -> println("?? $USAGE")
        }
    }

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
        val click = generateSequence(node) { it.parent }
            .firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }
            ?: error("\"$text\" is not clickable")
        click()
    }

    /** Adds [text] to the focused field. */
    private fun type(text: String) {
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
            ?: error("no field has the focus")
        val current = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(current + text))
    }

    /** Draws every window, in its place on the screen, into one PNG. */
    private fun shot(file: File) {
        val roots = roots()
        val screen = roots.first()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { root ->
            val at = IntArray(2).also(root::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("** wrote ${file.absolutePath}")
    }

    companion object {
        private const val USAGE = "tap <text> | type <text> | back | shot <file.png> | grant <permission> | listener"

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
