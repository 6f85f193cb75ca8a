/*
 * Builds fixed groups of KeyboardEvent.code strings, merges them into one lookup set, and maps
 * Control keys to Meta keys and back.
 */
package com.miralin.flyylink.protocol

/** A subset of `KeyboardEvent.code` values. */
object KeyCodes {
    val letters = ('A'..'Z').map { "Key$it" }               // KeyA..KeyZ
    val digits = (0..9).map { "Digit$it" }                  // Digit0..Digit9
    val functionKeys = (1..12).map { "F$it" }               // F1..F12
    val numpad = (0..9).map { "Numpad$it" } + listOf(
        "NumpadDecimal", "NumpadAdd", "NumpadSubtract", "NumpadMultiply", "NumpadDivide", "NumpadEnter",
    )
    val modifiers = setOf("ShiftLeft", "ShiftRight", "ControlLeft", "ControlRight", "AltLeft", "AltRight", "MetaLeft", "MetaRight")
    val others = listOf(
        "Enter", "Escape", "Backspace", "Tab", "Space", "Minus", "Equal", "BracketLeft", "BracketRight",
        "Backslash", "Semicolon", "Quote", "Backquote", "Comma", "Period", "Slash", "IntlBackslash", "CapsLock",
        "ArrowLeft", "ArrowRight", "ArrowUp", "ArrowDown", "Home", "End", "PageUp", "PageDown", "Delete",
        "Insert", "ContextMenu",
    )

    /**
     * The list groups are joined and deduplicated, then the modifiers are added: 26 + 10 + 12 + 16
     * + 29 + 8 gives 101 codes, since no code appears in two groups.
     */
    val all: Set<String> = (letters + digits + functionKeys + numpad + others).toSet() + modifiers

    /**
     * Applying this twice returns the input, and left or right sides are kept. Any other string,
     * even one outside all, comes back unchanged.
     */
    fun swappingControlAndMeta(code: String): String = when (code) {
        "ControlLeft" -> "MetaLeft"
        "ControlRight" -> "MetaRight"
        "MetaLeft" -> "ControlLeft"
        "MetaRight" -> "ControlRight"
        else -> code
    }
}
