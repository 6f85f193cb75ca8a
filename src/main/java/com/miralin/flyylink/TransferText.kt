package com.miralin.flyylink

import android.content.Context
import android.text.format.Formatter
import com.miralin.flyylink.protocol.TransferProgress

/** The strings that describe a [TransferProgress.Snapshot]. */
object TransferText {
    /** The whole line: bytes moved, then speed and time left when the snapshot has them. */
    fun describe(context: Context, reading: TransferProgress.Snapshot): String {
        val head = context.getString(R.string.share_progress, size(context, reading.done), size(context, reading.total))
        // The bytes part always leads, so before speed or time left is known the line is just
        // "done of total".
        return (listOf(head) + speedAndTimeLeft(context, reading)).joinToString(" · ")
    }

    /** Speed and time left, each only when the snapshot has it, so empty before either is known. */
    fun speedAndTimeLeft(context: Context, reading: TransferProgress.Snapshot): List<String> = buildList {
        reading.bytesPerSecond?.let { add(context.getString(R.string.share_speed, size(context, it))) }
        reading.secondsLeft?.let { add(timeLeft(context, it)) }
    }

    // Seconds (at least one) under a minute, otherwise rounded minutes.
    private fun timeLeft(context: Context, seconds: Long): String = if (seconds < 60) {
        // A final fraction of a second would otherwise read as zero seconds left, so it shows as
        // 1.
        val n = seconds.coerceAtLeast(1).toInt()
        context.resources.getQuantityString(R.plurals.share_seconds_left, n, n)
    } else {
        // Rounds to the nearest minute: 89 s gives 119 / 60 = 1, and 90 s gives 120 / 60 = 2.
        val n = ((seconds + 30) / 60).toInt()
        context.resources.getQuantityString(R.plurals.share_minutes_left, n, n)
    }

    // Android's short form ("3.2 MB").
    private fun size(context: Context, bytes: Long): String = Formatter.formatShortFileSize(context, bytes)
}
