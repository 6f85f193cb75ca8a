/*
 * Holds a received clipboard file's name and MIME type, with a sanitized name.
 */
package com.miralin.flyylink.protocol

data class ClipboardFile(
    val name: String,
    val mimeType: String
) {
    val safeName: String get() = Share.File(name, 0L).safeName
}
