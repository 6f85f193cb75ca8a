package com.miralin.flyylink.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The [FlyyLinkColors] that [FlyyLink.colors] reads; the app's theme provides it. There is no
 * sensible default palette, so reading it outside the theme fails loudly.
 */
val LocalFlyyLinkColors = staticCompositionLocalOf<FlyyLinkColors> {
    error("FlyyLinkColors not provided: wrap the content in the app's theme")
}
