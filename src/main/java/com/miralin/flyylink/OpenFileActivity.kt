/*
 * Opens a shared file in another app. A caller builds the launch intent with intent(), which
 * carries the URI and type and passes read access to this activity. onCreate hands them to open
 * and finishes at once, so the activity never shows a screen of its own. open first checks that
 * the file can still be opened and then picks a MIME type. It starts a viewer, and if none is
 * found it falls back to the downloads screen.
 */
package com.miralin.flyylink

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/**
 * Opens a file's content URI in a viewer app, then finishes.
 */
class OpenFileActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // With no data URI nothing is opened, but the activity still finishes.
    intent.data?.let { open(it, intent.type) }
    finish()
  }

  private fun open(uri: Uri, mimeType: String?) {
    if (!exists(uri)) {
      Toast.makeText(this, R.string.share_file_gone, Toast.LENGTH_SHORT).show()
      return
    }
    // Use the first known, specific type: the one passed in, then the resolver's; otherwise any type
    val type = listOf(mimeType, contentResolver.getType(uri))
      .firstOrNull { it != null && it != UNKNOWN_TYPE } ?: "*/*"
    // The read grant passes this activity's URI access on to the viewer, which could not read the
    // content URI without it.
    val view =
      Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
      startActivity(view)
    } catch (e: ActivityNotFoundException) {
      Toast.makeText(this, R.string.share_no_app, Toast.LENGTH_LONG).show()
      // Fall back to the downloads view
      runCatching { startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)) }
    }
  }

  // The file is there if a descriptor for it can be opened
  private fun exists(uri: Uri): Boolean =
    runCatching { contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false }.getOrDefault(false)

  companion object {
    private const val UNKNOWN_TYPE = "application/octet-stream"

    // NEW_TASK lets a non-activity context start this activity.
    fun intent(context: Context, uri: Uri, mimeType: String?): Intent =
      Intent(context, OpenFileActivity::class.java).setDataAndType(uri, mimeType).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION,
      )
  }
}
