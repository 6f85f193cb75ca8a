/*
 * Tests the packet codecs for screen sharing and remote input, and the screen-edge and key-code
 * helpers. Each value type is turned into a NetworkPacket with toPacket, and fromPacket reads it
 * back to an equal value. Bad input makes fromPacket return null rather than throw: values out of
 * range, values of the wrong JSON type, unknown names and packets of the wrong type all count as
 * bad. Screen requests are clamped or given defaults instead of being refused.
 */
package com.miralin.flyylink.protocol

import com.miralin.flyylink.protocol.RemoteInput as RI
import com.miralin.flyylink.protocol.ScreenEdge.*
import com.miralin.flyylink.protocol.ScreenInput as SI
import org.junit.Assert.*
import org.junit.Test

class InputPacketsTest {
    @Test fun `screen requests defaults and clamps`() = with(Screen) {
        assertEquals(Screen.Request(Screen.Action.START), request(start()))
        // A start without audio leaves the "audio" key out of the body altogether.
        assertFalse("audio" in start().body)
        // Both numbers are clamped rather than refused: 100 is raised to 320 and 90_000_000 is
        // lowered to 50_000_000.
        assertEquals(Screen.Request(Screen.Action.START, 320, 50_000_000, true), request(start(100, 90_000_000, true)))
        assertEquals(Screen.Request(Screen.Action.STOP), request(stop()))
        // An action that is neither start nor stop gives no request at all.
        assertNull(request(pk("flyylink.screen.request", "action" to "pause")))
    }

    @Test fun `screen info reads audio only for pcm16le`() = with(Screen) {
        // A started screen with audio reads as 48_000 and 2 channels even though neither was
        // passed here.
        val on = info(started(1080, 2400, true, JPEG, "android"))!!
        assertEquals(Screen.Info(1080, 2400, true, 48_000, 2, JPEG, "android"), on)
        assertTrue(on.hasAudio)
        assertEquals(Screen.Info(0, 0, false), info(stopped()))
        val opus = pk("flyylink.screen", "audioCodec" to "opus", "audioRate" to 48_000, "audioChannels" to 2)
        // Audio counts only for the pcm16le codec with at least one channel, so opus and a zero
        // channel count both give hasAudio false.
        assertFalse(info(opus)!!.hasAudio || Screen.Info(1, 1, true, 48_000, 0).hasAudio)
    }

    @Test fun `screen input round trips, clamps and drops bad input`() {
        listOf(SI.Tap(0.0, 1.0), SI.LongPress(0.5, 0.5), SI.Swipe(0.1, 0.2, 0.3, 0.4, 300), SI.Text("hi"), SI.Key(SI.BACK),
            SI.Key(SI.LEFT, true)).forEach { assertEquals(it, SI.fromPacket(it.toPacket())) }
        // Builds a swipe packet by hand so that the duration can be out of range or missing.
        fun swipe(ms: Long?) = (SI.fromPacket(pk("flyylink.screen.input",
            "action" to "swipe", "x" to 0, "y" to 0, "toX" to 1, "toY" to 1, "duration" to ms)) as SI.Swipe).durationMs
        // Durations are clamped into 10..5000 ms, and a missing duration becomes 200.
        assertEquals(listOf(10L, 5000L, 200L), listOf(swipe(0), swipe(60_000), swipe(null)))
        // Each case fails for one reason: x above 1, NaN, empty text, an unknown key, x sent as a
        // string, an unknown action, or a valid body under the remote-input packet type.
        val bad = listOf(SI.Tap(1.5, 0.0), SI.Swipe(0.0, 0.0, 0.0, Double.NaN, 1), SI.Text(""), SI.Key("launch")).map { it.toPacket() } +
            listOf(pk("flyylink.screen.input", "action" to "tap", "x" to "0.5", "y" to 0.5), pk("flyylink.screen.input", "action" to "fly"),
                SI.Tap(0.5, 0.5).toPacket().copy(type = "flyylink.input"))
        // The index goes into the message so that a failing case can be identified.
        bad.forEachIndexed { i, p -> assertNull("case $i", SI.fromPacket(p)) }
    }

    @Test fun `remote input round trips every action`() {
        // Move accepts -10_000.0 exactly, so that bound is inclusive.
        listOf(RI.Enter(LEFT, 0.5, RI.MACOS), RI.Leave(TOP, 1.0), RI.Release, RI.Move(-10_000.0, 3.5), RI.MoveTo(0.0, 1.0),
            RI.Button(RI.MouseButton.MIDDLE, true), RI.Scroll(0.0, -1.0), RI.Key("ShiftLeft", false),
        ).forEach { assertEquals(it, RI.fromPacket(it.toPacket())) }
        // A missing os field reads as an empty string, and the integer position 0 reads as 0.0.
        assertEquals(RI.Enter(RIGHT, 0.0, ""), RI.fromPacket(pk("flyylink.input", "action" to "enter", "edge" to "right", "position" to 0)))
    }

    @Test fun `remote input drops out-of-range or unknown values`() {
        // Each case is just outside a bound or not finite: a move past 10_000, an infinite scroll,
        // a position above 1, NaN, a negative MoveTo, and an unknown key name. The packets built
        // by hand add an unknown button, a missing down flag, an edge in the wrong case and the
        // wrong packet type.
        val bad = listOf(RI.Move(10_000.1, 0.0), RI.Scroll(0.0, Double.POSITIVE_INFINITY), RI.Enter(LEFT, 1.2, ""),
            RI.Leave(LEFT, Double.NaN), RI.MoveTo(-0.1, 0.5), RI.Key("Launch", true)).map { it.toPacket() } + listOf(
            pk("flyylink.input", "action" to "button", "button" to "back", "down" to true),
            pk("flyylink.input", "action" to "button", "button" to "left"),
            pk("flyylink.input", "action" to "enter", "edge" to "Left", "position" to 0.5),
            RI.Release.toPacket().copy(type = "flyylink.screen.input"))
        bad.forEachIndexed { i, p -> assertNull("case $i", RI.fromPacket(p)) }
    }

    @Test fun `screen edge geometry`() {
        assertEquals(listOf(RIGHT, LEFT, BOTTOM, TOP), ScreenEdge.entries.map { it.opposite })
        val (w, h) = 1920.0 to 1080.0
        for (edge in ScreenEdge.entries) {
            // point gives a spot on the edge at fraction 0.25 that is not yet reached, and
            // position maps it back to 0.25.
            val (x, y) = edge.point(0.25, 0.0, 0.0, w, h)
            assertFalse(edge.reached(x, y, 0.0, 0.0, w, h))
            assertEquals(0.25, edge.position(x, y, 0.0, 0.0, w, h), 1e-9)
        }
        // The point sits 2 px inside the right border at 1920; y is 0.25 × 1080 = 270.
        assertEquals(1918.0 to 270.0, RIGHT.point(0.25, 0.0, 0.0, w, h))
        // A point past the right border counts as reached, whatever its y.
        assertTrue(RIGHT.reached(1925.0, 5.0, 0.0, 0.0, w, h))
        // An x far beyond the width clamps the position to 1.0.
        assertEquals(1.0, TOP.position(5000.0, 0.0, 0.0, 0.0, w, h), 0.0)
        assertEquals(0.5, LEFT.position(0.0, 700.0, 0.0, 100.0, 10.0, 100.0), 0.0)
    }

    @Test fun `key codes order and control-meta swap`() {
        assertEquals(16, KeyCodes.numpad.size)
        // The modifiers come last in all, in the same order.
        assertEquals(KeyCodes.modifiers.toList(), KeyCodes.all.toList().takeLast(KeyCodes.modifiers.size))
        // The swap keeps the side: Left stays Left and Right stays Right.
        assertEquals(listOf("MetaLeft", "ControlRight"), listOf("ControlLeft", "MetaRight").map(KeyCodes::swappingControlAndMeta))
        // The swap undoes itself for every known code, and an unknown code passes through
        // unchanged.
        for (code in KeyCodes.all + "Nope") assertEquals(code, KeyCodes.swappingControlAndMeta(KeyCodes.swappingControlAndMeta(code)))
    }
}
