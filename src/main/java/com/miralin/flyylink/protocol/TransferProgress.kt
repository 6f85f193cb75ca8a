package com.miralin.flyylink.protocol

/**
 * Tracks the progress of a transfer.
 *
 * Rate and eta are cumulative averages since the transfer started, not a moving window.
 */
class TransferProgress(
    val total: Long,
    /** Bytes already on disk before this run, e.g. when resuming. */
    alreadyDone: Long = 0,
    private val clock: () -> Long = System::nanoTime,
) {
    private val startedAt = clock()
    private val startedWith = alreadyDone.coerceIn(0, total.coerceAtLeast(0))
    private var done = startedWith
    private var reportedAt = startedAt

    data class Snapshot(
        val done: Long,
        val total: Long,
        /** Null until at least [MIN_SECONDS] have passed and bytes have moved in this run. */
        val bytesPerSecond: Long?,
        /** Null means unknown, which is the case until the rate exists. */
        val secondsLeft: Long?,
    ) {
        val fraction: Double
            get() = if (total <= 0) 1.0 else (done.toDouble() / total).coerceIn(0.0, 1.0)
    }

    /**
     * Counts [bytes] in, and returns a snapshot about every 100 ms, and when the transfer
     * is complete.
     *
     * Null in between means nothing new worth reporting yet.
     */
    @Synchronized
    fun advance(bytes: Long): Snapshot? {
        done = (done + bytes).coerceAtMost(total)

        val now = clock()
        val sincePrevious = now - reportedAt
        if (sincePrevious < REPORT_EVERY_NS && done < total) return null
        reportedAt = now

        return snapshot(now)
    }

    @Synchronized
    fun snapshot(): Snapshot = snapshot(clock())

    private fun snapshot(now: Long): Snapshot {
        val elapsed = (now - startedAt) / 1e9
        val movedThisRun = done - startedWith

        // No rate until at least MIN_SECONDS have passed and something moved in this run.
        val bytesPerSecond = if (elapsed >= MIN_SECONDS && movedThisRun > 0) {
            (movedThisRun / elapsed).toLong().coerceAtLeast(1)
        } else {
            null
        }
        val secondsLeft = bytesPerSecond?.let {
            kotlin.math.ceil((total - done).toDouble() / it).toLong()
        }

        return Snapshot(done, total, bytesPerSecond, secondsLeft)
    }

    private companion object {
        const val REPORT_EVERY_NS = 100_000_000L

        const val MIN_SECONDS = 1.0
    }
}
