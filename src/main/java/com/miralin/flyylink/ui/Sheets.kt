/*
 * Shows the pairing sheet, a dialog for sending typed text to a device, and three permission
 * disclosure sheets that share one layout. PairSheet follows DeviceStore.pairRequest and draws
 * only while a request is pending. Its accept, reject and dismiss actions are not run on the UI
 * thread; they go through withDevice, which queues them on one background thread and looks the
 * device up by id only when the task runs. The disclosure sheets pass their texts, icon and a
 * content slot from SheetContent into DisclosureSheet, which places them in a fixed order above an
 * accept and a decline button.
 */
package com.miralin.flyylink.ui

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.miralin.flyylink.DeviceState
import com.miralin.flyylink.DeviceStore
import com.miralin.flyylink.R
import com.miralin.flyylink.ShareSender
import com.miralin.flyylink.protocol.Device
import java.util.concurrent.Executors

/** The pairing sheet: shows the pending request and its code, and lets the user accept or reject it. */
@Composable
fun PairSheet() {
    val state by DeviceStore.pairRequest.collectAsStateWithLifecycle()
    // A null request makes the composable return before composing anything, so the sheet is shown
    // only while DeviceStore holds a pending request and goes away on the next recomposition after
    // it becomes null.
    val request = state ?: return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing the sheet by swiping it down or tapping outside is treated as a reject. Keying
    // remember on the request means a new request gets a new lambda that captures its own id.
    val onDismiss = remember(request) { { withDevice(request.id) { it.reject() } } }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LaptopArt(150.dp, Modifier.padding(top = 8.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.pair_title, request.name),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.5).sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    stringResource(R.string.pair_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // The pairing code is optional; without one, the digits row is left out and the
            // buttons move up.
            request.code?.let { CodeDigits(it) }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Accept and reject both send only the request id. The device is looked up again
                // on the worker thread, so a device that has disconnected by then is simply
                // skipped.
                val onAccept = remember(request) { { withDevice(request.id) { it.accept() } } }
                Button(
                    onClick = onAccept,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    content = SheetContent.pairButtonLabel,
                )
                val onReject = remember(request) { { withDevice(request.id) { it.reject() } } }
                OutlinedButton(
                    onClick = onReject,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    content = SheetContent.notNowButtonLabel,
                )
            }
        }
    }
}

/** Dialog for typing a text and sending it to the device through [ShareSender]. */
@Composable
fun LinkDialog(mac: DeviceState, initial: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Because remember has no key, initial is read only on first composition; if it changes later,
    // the text being edited is not reset while the dialog stays shown.
    val input = remember { mutableStateOf(initial) }
    // The send button is enabled only when the text is not blank, so an empty or whitespace-only
    // entry cannot be sent.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val onConfirm = remember(context, mac, onDismiss) {
                {
                    // input is the state holder itself, so the remembered lambda reads the current
                    // text at click time even though it is not keyed on it. If sendText returns
                    // false, the share_not_connected toast is shown; the dialog is closed in
                    // either case.
                    if (!ShareSender.sendText(context, mac.id, input.value)) {
                        Toast.makeText(context, R.string.share_not_connected, Toast.LENGTH_SHORT).show()
                    }
                    onDismiss()
                }
            }
            TextButton(
                onClick = onConfirm,
                enabled = input.value.isNotBlank(),
                content = SheetContent.sendTextButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = SheetContent.cancelTextButtonLabel)
        },
        title = { Text(stringResource(R.string.link_title, mac.name)) },
        text = {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = SheetContent.httpsText,
            )
        },
    )
}

/** Disclosure sheet for remote control. */
@Composable
fun ControlDisclosureSheet(onAccept: () -> Unit, onDecline: () -> Unit) =
    DisclosureSheet(
        icon = R.drawable.lucide_pointer,
        title = stringResource(R.string.control_disclosure_title),
        intro = stringResource(R.string.control_disclosure_intro),
        prompt = stringResource(R.string.control_disclosure_settings),
        onAccept = onAccept,
        onDecline = onDecline,
        content = SheetContent.controlDisclosureGroups,
    )

/**
 * Location disclosure sheet: same layout as the control sheet, with the map pin icon, the location
 * texts and SheetContent.locationDisclosureGroups.
 */
@Composable
fun LocationDisclosureSheet(onAccept: () -> Unit, onDecline: () -> Unit) =
    DisclosureSheet(
        icon = R.drawable.lucide_map_pin,
        title = stringResource(R.string.location_disclosure_title),
        intro = stringResource(R.string.location_disclosure_intro),
        prompt = stringResource(R.string.location_disclosure_prompt),
        onAccept = onAccept,
        onDecline = onDecline,
        content = SheetContent.locationDisclosureGroups,
    )

/**
 * Phone disclosure sheet: same layout, with the message icon, the phone texts and
 * SheetContent.phoneDisclosureGroups.
 */
@Composable
fun PhoneDisclosureSheet(onAccept: () -> Unit, onDecline: () -> Unit) =
    DisclosureSheet(
        icon = R.drawable.lucide_message_square,
        title = stringResource(R.string.phone_disclosure_title),
        intro = stringResource(R.string.phone_disclosure_intro),
        prompt = stringResource(R.string.phone_disclosure_prompt),
        onAccept = onAccept,
        onDecline = onDecline,
        content = SheetContent.phoneDisclosureGroups,
    )

/** Shared layout of the disclosure sheets; [content] sits between the intro and [prompt]. */
@Composable
private fun DisclosureSheet(
    icon: Int,
    title: String,
    intro: String,
    prompt: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    content: @Composable () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet fully at once, so the buttons at the bottom are
    // reachable without dragging it up first.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Any dismissal of the sheet, whether by swipe, back or a tap outside, calls onDecline, so the
    // caller gets the same result as from the decline button.
    ModalBottomSheet(
        onDismissRequest = onDecline,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // verticalScroll comes before the padding modifiers, so the navigation bar inset and side
        // padding belong to the scrolled content. A long content slot can then be scrolled up to
        // the buttons on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Icon + title read centered; the rest of the briefing sits left.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .background(
                            MaterialTheme.colorScheme.primaryContainer,
                            RoundedCornerShape(20.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description, so accessibility services skip it; the
                    // title below carries the meaning.
                    Icon(
                        painter = painterResource(icon),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Text(
                    title,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.4).sp,
                    textAlign = TextAlign.Center,
                )
                Text(
                    intro,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // Caller-supplied groups sit between the centred intro and the left-aligned prompt,
            // under the column's 20dp spacing.
            content()
            Text(
                prompt,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // Accept is the filled button and decline the outlined one below it; both are full
            // width and 56dp high.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Button(
                    onClick = onAccept,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    content = SheetContent.acceptButtonLabel,
                )
                OutlinedButton(
                    onClick = onDecline,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    content = SheetContent.declineOutlinedButtonLabel,
                )
            }
        }
    }
}

/**
 * Draws a rounded card on surfaceVariant with a small semibold title above the caller's content,
 * spaced 12dp apart. It is internal, so other files in the module can build disclosure groups with
 * it.
 */
@Composable
internal fun DisclosureGroup(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.medium)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

/**
 * Draws one icon-and-text line inside a disclosure group. Top alignment with a 1dp nudge keeps the
 * 18dp icon next to the first line when the text wraps over several lines.
 */
@Composable
internal fun DisclosurePoint(drawableId: Int, text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            painter = painterResource(drawableId),
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
        )
    }
}

// Pairing, answering and unpairing write to the device's socket, which must not happen on the UI thread.
private val deviceWork = Executors.newSingleThreadExecutor()

/** Runs [block] off the UI thread on the connected device with [id]; nothing if it is gone. */
internal fun withDevice(id: String, block: (Device) -> Unit) {
    // The lookup runs inside the task, not when withDevice is called, so a device that has left
    // DeviceStore before the task runs gets no call. Because the executor has a single thread,
    // queued actions run one at a time in the order they were submitted; an accept tapped before a
    // dismiss, for example, is run first.
    deviceWork.execute { DeviceStore.find(id)?.let(block) }
}
