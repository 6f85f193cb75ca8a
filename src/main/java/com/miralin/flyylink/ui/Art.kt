/*
 * Draws simple device artwork in Compose, with a laptop and a phone whose parts are all sized as
 * fractions of one `size` value, and a chooser between them by device type. It also shows a
 * verification code as one cell per character, split into two groups. The device pieces take their
 * fills from `FlyyLink.colors`, and the code cells take theirs from the Material colour scheme.
 */
package com.miralin.flyylink.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miralin.flyylink.protocol.DeviceType

/**
 * Laptop artwork. `content` is drawn inside the screen area.
 */
@Composable
fun LaptopArt(
    size: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit = {},
) {
    val colors = FlyyLink.colors
    // The column stacks the lid above the base and centres them, so the wider base overhangs the
    // lid equally on both sides. At size 100dp the lid is 100×63dp and the base is 117×5.5dp.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Lid, bezel and screen.
        Box(
            modifier = Modifier
                .size(size, size * 0.63f)
                .background(colors.deviceBody, RoundedCornerShape(size * 0.06f))
                .padding(size * 0.028f),
        ) {
            // The screen fills the lid minus 0.028×size of padding on each side, so it is
            // 94.4×57.4dp at 100dp. Its smaller corner radius keeps it nested inside the body's
            // corners.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colors.deviceScreen, RoundedCornerShape(size * 0.035f)),
            ) { content() }
        }
        // Hinge + base.
        Box(
            modifier = Modifier
                .size(size * 1.17f, size * 0.055f)
                .background(
                    colors.deviceBase,
                    RoundedCornerShape(
                        bottomStart = size * 0.05f,
                        bottomEnd = size * 0.05f,
                        topStart = 0.dp,
                        topEnd = 0.dp,
                    ),
                ),
        )
    }
}

@Composable
fun PhoneArt(size: Dp, modifier: Modifier = Modifier) {
    val colors = FlyyLink.colors
    // Here `size` is the height and the width is half of it. At 100dp the phone is 50×100dp, and
    // the screen is inset by 3.5dp.
    Box(
        modifier = modifier
            .size(size * 0.5f, size)
            .background(colors.deviceBody, RoundedCornerShape(size * 0.1f))
            .padding(size * 0.035f),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.deviceScreen, RoundedCornerShape(size * 0.075f)),
        )
    }
}

/** Picks the artwork for a device type. */
@Composable
fun DeviceArt(type: DeviceType, size: Dp, modifier: Modifier = Modifier) {
    // Phones are drawn at 0.75×size, so size 100dp gives a 37.5×75dp phone. No `content` is
    // passed, so the laptop's screen stays empty.
    if (type.isPhone) PhoneArt(size * 0.75f, modifier) else LaptopArt(size, modifier)
}

/**
 * Verification code with each character in its own cell, split into two
 * groups by a gap at the middle.
 */
@Composable
fun CodeDigits(code: String, modifier: Modifier = Modifier) {
    // Whitespace is dropped from the cells only. "123 456" yields six cells, while the spoken
    // description keeps the original text.
    val digits = code.filterNot { it.isWhitespace() }
    // Rounding up makes the first group the larger one. Five characters give half = 3, so the
    // groups split 3 and 2. The spacer sits between two 6dp arrangement gaps, so the groups are
    // 18dp apart. An empty code draws no cells.
    val half = (digits.length + 1) / 2
    Row(
        modifier.semantics { contentDescription = "Verification code $code" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        digits.forEachIndexed { i, ch ->
            if (i == half) Spacer(Modifier.width(6.dp))
            // Every cell has a fixed size whatever the glyph.
            Box(
                Modifier
                    .size(width = 34.dp, height = 50.dp)
                    .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    ch.toString(),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 24.sp,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
    }
}
