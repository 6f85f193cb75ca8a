package com.miralin.flyylink

/** The switcher's presentation style. */
enum class SwitcherStyle {
    CAROUSEL,
    ROW,
}
