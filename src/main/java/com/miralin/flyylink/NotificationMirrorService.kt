/*
 * Bridges the system notification listener to the app: while bound it exposes itself through
 * instance and keeps MediaPlugin running, and it passes every posted or removed notification to
 * NotificationPlugin.
 */
package com.miralin.flyylink

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

class NotificationMirrorService : NotificationListenerService() {
    companion object {
        @Volatile
        var instance: NotificationMirrorService? = null
            private set
    }

    override fun onListenerConnected() {
        instance = this
        MediaPlugin.start(this)
    }

    override fun onListenerDisconnected() {
        instance = null
        MediaPlugin.stop()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        NotificationPlugin.posted(this, sbn)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        NotificationPlugin.removed(sbn)
    }
}
