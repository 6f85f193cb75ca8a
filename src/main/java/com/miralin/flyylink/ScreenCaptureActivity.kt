/*
 * Runs one consent pass. onCreate may detour through the audio permission, and both paths reach
 * askToRecord. onActivityResult starts ScreenService only for an accepted capture while
 * ScreenPlugin.pending still holds a request. Each step re-reads pending instead of keeping a
 * copy, and every path ends in finish.
 */
package com.miralin.flyylink

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle

/**
 * Shows nothing itself: it asks for the audio permission when needed, then
 * for screen capture consent via [MediaProjectionManager.createScreenCaptureIntent],
 * hands a granted result to [ScreenService] and finishes.
 */
class ScreenCaptureActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs on every creation, before any early exit.
        ScreenPlugin.clearAsk(this)

        // A launch while the service is running, or after the request was withdrawn, closes at
        // once.
        if (ScreenService.isRunning || ScreenPlugin.pending == null) {
            // Either still capturing, or nothing to consent to.
            finish()
            return
        }

        // Recreated after a configuration change: the dialogs are already up.
        if (savedInstanceState != null) return

        // Audio, when asked for, is requested before the capture consent.
        val pending = ScreenPlugin.pending
        // Audio is asked for only on Android 10 and later and only when not yet granted; otherwise
        // the capture consent comes straight away.
        if (
            pending != null &&
            pending.audio &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
            return
        }

        askToRecord()
    }

    // The result is not read: capture is asked for whether or not audio was granted.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_AUDIO) askToRecord()
    }

    private fun askToRecord() {
        startActivityForResult(
            getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(),
            REQUEST_CAPTURE,
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val pending = ScreenPlugin.pending
        // A cancelled dialog, missing data or a request withdrawn in the meantime starts nothing,
        // but the activity still finishes.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null && pending != null) {
            ScreenService.start(this, resultCode, data)
        }
        finish()
    }

    private companion object {
        // Request codes for the audio permission and the capture consent.
        const val REQUEST_AUDIO = 2
        const val REQUEST_CAPTURE = 1
    }
}
