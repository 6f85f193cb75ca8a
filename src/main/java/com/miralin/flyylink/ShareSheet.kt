package com.miralin.flyylink

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.PairState
import com.miralin.flyylink.ui.DeviceArt

/**
 * Where a share from another app goes: the paired devices, and the nearby ones that take FlyyDrop.
 * A paired device gets it at once and the sheet closes; an unpaired one is asked through FlyyDrop
 * and shows how that goes.
 */
@Composable
fun ShareSheet(outgoing: Outgoing, onClose: () -> Unit) {
    val context = LocalContext.current
    val states by DeviceStore.states.collectAsStateWithLifecycle()
    val sends by FlyyDropPlugin.sends.collectAsStateWithLifecycle()
    val paired = states.filter { it.pairState == PairState.PAIRED }
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.share_send_to), fontWeight = FontWeight.Bold)
            paired.forEach { mac ->
                ShareTarget(mac, null) { send(context, outgoing, mac); onClose() }
            }
            states.filter { it.pairState != PairState.PAIRED && it.canFlyyDrop }.forEach { near ->
                ShareTarget(near, sends[near.id]) { drop(outgoing, near) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onClose, content = ComposableSingletons.cancelLabel)
                Button(
                    onClick = { paired.forEach { send(context, outgoing, it) }; onClose() },
                    enabled = paired.isNotEmpty(),
                    content = ComposableSingletons.sendAllLabel,
                )
            }
        }
    }
}

@Composable
private fun ShareTarget(device: DeviceState, send: FlyyDropSend?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DeviceArt(device.type, 40.dp)
        Column {
            Text(device.name, fontWeight = FontWeight.SemiBold)
            send?.let { Text(stageText(it)) }
        }
    }
}

private fun send(context: Context, outgoing: Outgoing, to: DeviceState) {
    when (outgoing) {
        is Outgoing.Files -> ShareSender.sendFiles(context, to.id, outgoing.items)
        is Outgoing.Text -> ShareSender.sendText(context, to.id, outgoing.text)
    }
}

private fun drop(outgoing: Outgoing, to: DeviceState) {
    when (outgoing) {
        is Outgoing.Files -> FlyyDropPlugin.send(to.id, outgoing.items)
        is Outgoing.Text -> FlyyDropPlugin.send(to.id, emptyList(), outgoing.text)
    }
}

/** Where a FlyyDrop offer stands: its progress while sending, else its stage or why it was refused. */
@Composable
internal fun stageText(send: FlyyDropSend): String {
    if (send.stage == FlyyDropSend.Stage.SENDING && send.progress != null) {
        return TransferText.describe(LocalContext.current, send.progress)
    }
    return stringResource(
        when (send.stage) {
            FlyyDropSend.Stage.WAITING, FlyyDropSend.Stage.SENDING -> R.string.flyydrop_waiting
            FlyyDropSend.Stage.SENT -> R.string.flyydrop_sent
            FlyyDropSend.Stage.FAILED -> R.string.flyydrop_failed
            FlyyDropSend.Stage.NO_ANSWER -> R.string.flyydrop_no_answer
            FlyyDropSend.Stage.DECLINED -> when (send.reason) {
                FlyyDrop.Reason.BUSY -> R.string.flyydrop_busy
                FlyyDrop.Reason.UNAVAILABLE -> R.string.flyydrop_unavailable
                else -> R.string.flyydrop_declined
            }
        },
    )
}
