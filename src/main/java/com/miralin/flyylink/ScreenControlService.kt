package com.miralin.flyylink

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.miralin.flyylink.protocol.ScreenInput

/**
 * Screen control: performs a desktop's [ScreenInput] on this phone. Android binds it only while the
 * user has it turned on in Accessibility settings (xml/screen_control); until then input is dropped.
 */
class ScreenControlService : AccessibilityService() {

    companion object {
        private const val TAP_MS = 50L
        private const val LONG_PRESS_MS = 1_000L

        // The connected service; null while screen control is off.
        @Volatile
        private var connected: ScreenControlService? = null

        /** Performs [input] on the main thread; dropped while screen control is off. */
        fun perform(input: ScreenInput) {
            val service = connected ?: return
            Handler(Looper.getMainLooper()).post { service.perform(input) }
        }
    }

    override fun onServiceConnected() {
        connected = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (connected === this) connected = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (connected === this) connected = null
        super.onDestroy()
    }

    // No events are read: this service only acts.
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    private fun perform(input: ScreenInput) {
        when (input) {
            is ScreenInput.Tap -> stroke(TAP_MS, input.x, input.y)
            is ScreenInput.LongPress -> stroke(LONG_PRESS_MS, input.x, input.y)
            is ScreenInput.Swipe -> stroke(input.durationMs, input.x, input.y, input.toX, input.toY)
            is ScreenInput.Text -> focused()?.let { replace(it, input.text) }
            is ScreenInput.Key -> key(input.key, input.select)
        }
    }

    /** One stroke through the given fractions of the screen (x, y pairs). */
    private fun stroke(durationMs: Long, vararg fractions: Double) {
        val metrics = ScreenService.screenMetrics(this)
        // Fraction 1 is the last pixel, not one past it: gestures off the screen are refused.
        val points = fractions.toList().chunked(2) { (x, y) ->
            (x * (metrics.widthPixels - 1)).toFloat() to (y * (metrics.heightPixels - 1)).toFloat()
        }
        val path = Path().apply {
            moveTo(points[0].first, points[0].second)
            points.drop(1).forEach { lineTo(it.first, it.second) }
        }
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
            .build()
        dispatchGesture(gesture, null, null)
    }

    private fun key(key: String, select: Boolean) {
        when (key) {
            ScreenInput.BACK -> performGlobalAction(GLOBAL_ACTION_BACK)
            ScreenInput.HOME -> performGlobalAction(GLOBAL_ACTION_HOME)
            ScreenInput.RECENTS -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            ScreenInput.NOTIFICATIONS -> performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
            else -> focused()?.let { edit(it, key, select) }
        }
    }

    /** The field that takes typing, if any. */
    private fun focused(): AccessibilityNodeInfo? = findFocus(AccessibilityNodeInfo.FOCUS_INPUT)

    private fun edit(node: AccessibilityNodeInfo, key: String, select: Boolean) {
        val text = text(node)
        val (start, end) = selection(node, text)
        when (key) {
            ScreenInput.ENTER ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
                } else {
                    replace(node, "\n")
                }
            ScreenInput.TAB -> replace(node, "\t")
            // With a selection, every delete removes just the selection; a character is a code point.
            ScreenInput.DELETE ->
                delete(node, text, if (start < end || start == 0) start else Character.offsetByCodePoints(text, start, -1), end)
            ScreenInput.DELETE_FORWARD ->
                delete(node, text, start, if (start < end || end == text.length) end else Character.offsetByCodePoints(text, end, 1))
            ScreenInput.DELETE_WORD -> delete(node, text, if (start < end) start else wordStart(text, start), end)
            ScreenInput.LEFT -> move(node, false, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER, select)
            ScreenInput.RIGHT -> move(node, true, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER, select)
            ScreenInput.WORD_LEFT -> move(node, false, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD, select)
            ScreenInput.WORD_RIGHT -> move(node, true, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD, select)
            // Accessibility moves by lines but not up or down within them; a line step is nearest.
            ScreenInput.UP, ScreenInput.LINE_START ->
                move(node, false, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE, select)
            ScreenInput.DOWN, ScreenInput.LINE_END ->
                move(node, true, AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE, select)
            ScreenInput.SELECT_ALL -> setSelection(node, 0, text.length)
            ScreenInput.COPY -> node.performAction(AccessibilityNodeInfo.ACTION_COPY)
            ScreenInput.CUT -> node.performAction(AccessibilityNodeInfo.ACTION_CUT)
        }
    }

    // A field showing its hint holds no text of its own.
    private fun text(node: AccessibilityNodeInfo): String =
        if (node.isShowingHintText) "" else node.text?.toString().orEmpty()

    /** The selection in order; the end of the text when the field reports none. */
    private fun selection(node: AccessibilityNodeInfo, text: String): Pair<Int, Int> {
        val a = node.textSelectionStart
        val b = node.textSelectionEnd
        if (a < 0 || b < 0) return text.length to text.length
        return minOf(a, b).coerceIn(0, text.length) to maxOf(a, b).coerceIn(0, text.length)
    }

    /** Types [typed] over the selection, leaving the cursor after it. */
    private fun replace(node: AccessibilityNodeInfo, typed: String) {
        val text = text(node)
        val (start, end) = selection(node, text)
        setText(node, text.replaceRange(start, end, typed), start + typed.length)
    }

    private fun delete(node: AccessibilityNodeInfo, text: String, from: Int, to: Int) {
        if (from < to) setText(node, text.removeRange(from, to), from)
    }

    /** Where the word before [at] starts: spaces just before it are skipped first. */
    private fun wordStart(text: String, at: Int): Int {
        var i = at
        while (i > 0 && text[i - 1].isWhitespace()) i--
        while (i > 0 && !text[i - 1].isWhitespace()) i--
        return i
    }

    private fun setText(node: AccessibilityNodeInfo, text: String, cursor: Int) {
        node.performAction(
            AccessibilityNodeInfo.ACTION_SET_TEXT,
            Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) },
        )
        setSelection(node, cursor, cursor)
    }

    private fun setSelection(node: AccessibilityNodeInfo, start: Int, end: Int) {
        node.performAction(
            AccessibilityNodeInfo.ACTION_SET_SELECTION,
            Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start)
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, end)
            },
        )
    }

    /** Moves the cursor by [granularity]; with [select] the selection grows instead. */
    private fun move(node: AccessibilityNodeInfo, forward: Boolean, granularity: Int, select: Boolean) {
        node.performAction(
            if (forward) AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
            else AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY,
            Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, granularity)
                putBoolean(AccessibilityNodeInfo.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, select)
            },
        )
    }
}
