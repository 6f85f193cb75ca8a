/*
 * Describes one message attachment part with its MIME type and optional thumbnail.
 */
package com.miralin.flyylink.protocol

data class SmsAttachment(
    val partId: Long,
    val mimeType: String,
    val uniqueId: String,
    val thumbnail: String? = null,
)
