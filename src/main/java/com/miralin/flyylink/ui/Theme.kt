package com.miralin.flyylink.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.res.colorResource
import com.miralin.flyylink.R

/**
 * The app's theme: the [FlyyLinkColors] that [FlyyLink.colors] reads, around a Material theme
 * in the same gold, so the library's composables and Material's agree.
 */
@Composable
fun FlyyLinkTheme(content: @Composable () -> Unit) {
    val gold = colorResource(R.color.miralin_gold)
    val paper = colorResource(R.color.window_background)
    val ink = Color(0xFF2B2410)
    // A pale, opaque wash of the gold for containers: the setup cards, code cells, chosen chips.
    val wash = gold.copy(alpha = 0.18f).compositeOver(paper)
    val colors = FlyyLinkColors(
        hero = Brush.verticalGradient(listOf(gold, gold.copy(alpha = 0.75f))),
        onHero = ink,
        ok = Color(0xFF2E7D32),
        deviceBody = Color(0xFF3A3A3C),
        deviceScreen = Color(0xFF1C1C1E),
        deviceBase = Color(0xFF8E8E93),
        setup = wash,
        setupChip = gold,
        onSetup = ink,
        onSetupVariant = ink.copy(alpha = 0.7f),
    )
    CompositionLocalProvider(LocalFlyyLinkColors provides colors) {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = gold, onPrimary = ink,
                primaryContainer = wash, onPrimaryContainer = ink,
                secondaryContainer = wash, onSecondaryContainer = ink,
                background = paper, surface = paper,
            ),
            content = content,
        )
    }
}
