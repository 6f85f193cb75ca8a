/*
 * Describes what is being sent, either a list of files or a piece of text.
 */
package com.miralin.flyylink

/**
 * An outgoing share: either files or text.
 */
sealed interface Outgoing {
  data class Files(val items: List<ShareSender.Item>) : Outgoing {
    val totalSize: Long get() = items.sumOf { it.size }
    /**
     * The extension match ignores case. A name without a dot is checked whole, and an empty list
     * counts as all images.
     */
    val allImages: Boolean get() = items.all { it.name.substringAfterLast('.').lowercase() in IMAGE_EXTENSIONS }
  }

  data class Text(val text: String) : Outgoing

  companion object {
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif")
  }
}
