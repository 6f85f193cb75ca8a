/*
 * The row is immutable, so changes are made with copy and passed to Recent.put with the same id.
 */
package com.miralin.flyylink

import android.net.Uri
import com.miralin.flyylink.protocol.TransferProgress

/**
 * One row in [Recent].
 */
data class RecentItem(
    val id: Long,
    val kind: Kind,
    val title: String,
    val detail: String,
    val time: Long = System.currentTimeMillis(),
    val uri: Uri? = null,
    val mimeType: String? = null,
    val progress: TransferProgress.Snapshot? = null,
) {
    enum class Kind { RECEIVING, RECEIVED, SENDING, SENT, LINK, TEXT, FAILED }

    /**
     * Only these two kinds survive Recent.clear.
     */
    val inProgress: Boolean get() = kind == Kind.RECEIVING || kind == Kind.SENDING
}
