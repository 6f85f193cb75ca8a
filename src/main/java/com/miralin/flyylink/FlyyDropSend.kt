package com.miralin.flyylink

import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.TransferProgress

/**
 * One outgoing FlyyDrop offer as the UI shows it: where it stands, how far the files got
 * ([progress], while sending) and why it was refused ([reason], when declined).
 */
data class FlyyDropSend(
    val id: String,
    val stage: Stage,
    val progress: TransferProgress.Snapshot? = null,
    val reason: FlyyDrop.Reason? = null,
) {
    enum class Stage { WAITING, SENDING, SENT, DECLINED, FAILED, NO_ANSWER }

    /** Waiting and sending rows are still under way; every other stage is an end. */
    val isFinished: Boolean get() = stage != Stage.WAITING && stage != Stage.SENDING
}
