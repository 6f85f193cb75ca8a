/*
 * Holds shared composable lambdas for bottom-sheet button labels and for the disclosure sheets
 * about control, location and phone access. Each is stored once as a value in an object, so every
 * caller passes the same lambda instance. Button labels take a RowScope receiver, which fits a
 * button's content slot; disclosure pieces take no receiver. Each disclosure is built in two
 * levels: content lambdas emit DisclosurePoint rows, and a groups lambda wraps those lambdas in
 * titled DisclosureGroup calls. Text is resolved with stringResource during composition, so it
 * follows the current configuration's locale.
 */
package com.miralin.flyylink.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.miralin.flyylink.R

object SheetContent {

    /**
     * Bold 16sp styling matches acceptButtonLabel; no color is set, so the text takes whatever
     * content color the enclosing button provides.
     */
    internal val pairButtonLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.pair),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            )
        }

    /**
     * Color is read from MaterialTheme.colorScheme.onSurface at composition, overriding the
     * enclosing button's content color, unlike pairButtonLabel.
     */
    internal val notNowButtonLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.not_now),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }

    /**
     * Plain Text with no style arguments, so size, weight and color come from the surrounding text
     * style and content color.
     */
    internal val sendTextButtonLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = stringResource(R.string.send))
        }

    internal val cancelTextButtonLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = stringResource(R.string.cancel))
        }

    internal val httpsText: @Composable (() -> Unit) =
        @Composable {
            // A literal rather than a string resource, so it is the same in every locale.
            Text(text = "https://")
        }

    // Control disclosure content.
    internal val doesTapsTypingOnlyContent: @Composable (() -> Unit) =
        @Composable {
            // Points appear in call order, because composables emit their UI in the order they are
            // called; reordering these calls reorders the list.
            DisclosurePoint(
                drawableId = R.drawable.lucide_pointer,
                text = stringResource(R.string.control_disclosure_taps),
            )
            DisclosurePoint(
                drawableId = R.drawable.lucide_keyboard,
                text = stringResource(R.string.control_disclosure_typing),
            )
            DisclosurePoint(
                drawableId = R.drawable.lucide_cast,
                text = stringResource(R.string.control_disclosure_only),
            )
        }

    internal val dataPrivateLocalContent: @Composable (() -> Unit) =
        @Composable {
            DisclosurePoint(
                drawableId = R.drawable.lucide_eye_off,
                text = stringResource(R.string.control_disclosure_private),
            )
            DisclosurePoint(
                drawableId = R.drawable.lucide_lock,
                text = stringResource(R.string.control_disclosure_local),
            )
        }

    /**
     * Passes the content lambdas by reference rather than calling them, so DisclosureGroup decides
     * where their points are placed.
     */
    internal val controlDisclosureGroups: @Composable (() -> Unit) =
        @Composable {
            DisclosureGroup(
                title = stringResource(R.string.control_disclosure_does),
                content = doesTapsTypingOnlyContent,
            )
            DisclosureGroup(
                title = stringResource(R.string.control_disclosure_data),
                content = dataPrivateLocalContent,
            )
        }

    // Location disclosure content.
    internal val locationDoesContent: @Composable (() -> Unit) =
        @Composable {
            // Reuses the eye-off and lock icons that the control disclosure also uses, but pairs
            // them with location-specific strings.
            DisclosurePoint(
                drawableId = R.drawable.lucide_map_pin,
                text = stringResource(R.string.location_disclosure_find),
            )
            DisclosurePoint(
                drawableId = R.drawable.lucide_moon,
                text = stringResource(R.string.location_disclosure_background),
            )
        }

    internal val locationDataContent: @Composable (() -> Unit) =
        @Composable {
            DisclosurePoint(
                drawableId = R.drawable.lucide_eye_off,
                text = stringResource(R.string.location_disclosure_private),
            )
            DisclosurePoint(
                drawableId = R.drawable.lucide_lock,
                text = stringResource(R.string.location_disclosure_local),
            )
        }

    internal val locationDisclosureGroups: @Composable (() -> Unit) =
        @Composable {
            // Reuses the control_disclosure_does and control_disclosure_data titles, so editing
            // those strings changes the group titles on all three disclosure sheets.
            DisclosureGroup(
                title = stringResource(R.string.control_disclosure_does),
                content = locationDoesContent,
            )
            DisclosureGroup(
                title = stringResource(R.string.control_disclosure_data),
                content = locationDataContent,
            )
        }

    // Phone disclosure content.
    internal val phoneDoesContent: @Composable (() -> Unit) =
        @Composable {
            // Three points here against one in phoneDataContent; an empty content lambda would
            // still produce a titled group with no points under it.
            DisclosurePoint(
                drawableId = R.drawable.lucide_message_square,
                text = stringResource(R.string.phone_disclosure_texts),
            )
            DisclosurePoint(
                drawableId = R.drawable.lucide_phone,
                text = stringResource(R.string.phone_disclosure_calls),
            )
            DisclosurePoint(
                drawableId = R.drawable.lucide_smartphone,
                text = stringResource(R.string.phone_disclosure_contacts),
            )
        }

    internal val phoneDataContent: @Composable (() -> Unit) =
        @Composable {
            // The only point in the phone data group; there is no privacy point here, unlike the
            // control and location data groups.
            DisclosurePoint(
                drawableId = R.drawable.lucide_lock,
                text = stringResource(R.string.phone_disclosure_local),
            )
        }

    internal val phoneDisclosureGroups: @Composable (() -> Unit) =
        @Composable {
            DisclosureGroup(
                title = stringResource(R.string.control_disclosure_does),
                content = phoneDoesContent,
            )
            DisclosureGroup(
                title = stringResource(R.string.control_disclosure_data),
                content = phoneDataContent,
            )
        }

    // Disclosure sheet button labels.
    internal val acceptButtonLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Same weight and size as pairButtonLabel, so the confirm buttons on the pairing and
            // disclosure sheets read alike.
            Text(
                text = stringResource(R.string.control_disclosure_accept),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            )
        }

    internal val declineOutlinedButtonLabel: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Like notNowButtonLabel, it sets onSurface explicitly, so the decline text keeps the
            // theme's surface contrast whatever content color the enclosing button supplies.
            Text(
                text = stringResource(R.string.control_disclosure_decline),
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
}
