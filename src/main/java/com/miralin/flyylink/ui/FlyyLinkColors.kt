package com.miralin.flyylink.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The library's themed color tokens, read by its own composables.
 */
data class FlyyLinkColors(
    val hero: Brush,
    val onHero: Color,
    val ok: Color,
    // Colors of the device illustrations.
    val deviceBody: Color,
    val deviceScreen: Color,
    val deviceBase: Color,
    // Setup-card tokens.
    val setup: Color,
    val setupChip: Color,
    val onSetup: Color,
    val onSetupVariant: Color,
)
