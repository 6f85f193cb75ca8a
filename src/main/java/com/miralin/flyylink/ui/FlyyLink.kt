package com.miralin.flyylink.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Entry point for the library's themed color tokens.
 */
object FlyyLink {
    /**
     * The color tokens provided through [LocalFlyyLinkColors].
     */
    val colors: FlyyLinkColors
        /**
         * Only reads a composition local, so the getter can be read-only.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalFlyyLinkColors.current
}
