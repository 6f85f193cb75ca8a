package com.miralin.flyylink

import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.NotificationAction
import com.miralin.flyylink.protocol.PhoneNotification
import com.miralin.flyylink.protocol.Plugin
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object NotificationPlugin : Plugin {

    private const val TAG = "FlyyLinkNotifications"

    override val incoming = setOf(
        "kdeconnect.notification.request",
        "kdeconnect.notification.reply",
        "kdeconnect.notification.action"
    )

    /** A notification's reply action, with the key of the notification it belongs to. */
    private class Replyable(val key: String, val action: Notification.Action)

    /** Reply actions by the reply id handed to peers. */
    private val replies = ConcurrentHashMap<String /* reply id */, Replyable>()

    /** One reply the user sent from the bridge, and when. Remembered so a notification
     *  we then see in that thread can be recognised as our own outgoing message. */
    private class SentReply(val text: String, val at: Long)

    /** The last reply sent per notification. */
    private val sentReplies = ConcurrentHashMap<String /* notification key */, SentReply>()

    /** How long a sent reply can plausibly linger in the tray. */
    private const val ECHO_WINDOW_MS = 30_000L

    fun posted(context: Context, sbn: StatusBarNotification) {
        // Checked before describing, so the user's own reply is not mirrored back to peers.
        if (isOwnMessage(sbn)) return
        val note = describe(context, sbn, false) ?: return
        val icon = icon(context, sbn)
        for (peer in DeviceStore.pairedDevices()) {
            send(peer, note, icon)
        }
    }

    override fun onPaired(device: Device) {
        // A freshly paired peer has none of our icons yet
        sentIcons.removeAll { it.startsWith("${device.id}/") }
    }

    fun removed(sbn: StatusBarNotification) {
        // Reply ids for a gone notification are dropped, so a late reply to one lands in the
        // unknown-notification branch.
        replies.values.removeAll { it.key == sbn.key }
        sentReplies.remove(sbn.key)
        DeviceStore.sendToPaired(PhoneNotification.cancelPacket(sbn.key))
    }

    /**
     * The setting is a colon-separated list of flattened component names. When it is null, nothing
     * matches.
     */
    fun hasAccess(context: Context): Boolean =
        Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners"
        ).orEmpty().split(':').contains(
            ComponentName(context, NotificationMirrorService::class.java).flattenToString()
        )

    fun accessSettingsIntent() = Intent(
        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    override fun onPacket(
        device: Device, packet: NetworkPacket
    ) {
        // Packets are dropped while the listener service is not connected.
        val service = NotificationMirrorService.instance ?: return
        when (packet.type) {
            "kdeconnect.notification.request" -> request(
                service, device, packet
            )

            "kdeconnect.notification.reply" -> reply(service, packet)
            "kdeconnect.notification.action" -> press(service, packet)
        }
    }

    private fun request(
        service: NotificationMirrorService, device: Device, packet: NetworkPacket
    ) {
        // One packet may carry both a cancel and a request. The cancel is handled first.
        packet.string("cancel")?.let { service.cancelNotification(it) }

        if (packet.bool("request") == true) {
            for (sbn in service.activeNotifications.orEmpty()) {
                // Marked silent because these are notifications re-sent on request, not new posts.
                val note = describe(service, sbn, true) ?: continue
                send(device, note, icon(service, sbn))
            }
        }
    }

    private fun press(
        service: NotificationMirrorService, packet: NetworkPacket
    ) {
        val press = NotificationAction.fromPacket(packet) ?: return
        val sbn = service.activeNotifications
            ?.firstOrNull { it.key == press.id } ?: return

        // Only buttons we mirrored.
        val action = buttons(sbn.notification)
            .firstOrNull { it.title?.toString() == press.action } ?: return

        try {
            send(service, action.actionIntent, Intent())
        } catch (e: Exception) {
            Log.w(TAG, "Pressing ${press.action} on ${sbn.key} failed", e)
        }
    }

    /** The notification's own titled buttons, without those taking free-form input. */
    private fun buttons(notification: Notification): List<Notification.Action> =
        notification.actions.orEmpty()
            .filter {
                // Free-form input actions are left to the reply path. Untitled ones could not be
                // matched by title in press().
                it.actionIntent != null && it.title.isNullOrBlank() == false
                    && it.remoteInputs?.any { input -> input.allowFreeFormInput } != true
            }

    private fun reply(
        context: Context, packet: NetworkPacket
    ) {
        val originalId = packet.string("requestReplyId") ?: return
        val message = packet.string("message") ?: return
        val replyable = replies[originalId]
        if (replyable == null) {
            Log.w(TAG, "Reply for unknown notification $originalId")
            return
        }

        val inputs = replyable.action.remoteInputs ?: return
        val results = Bundle()
        // Every remote input gets the same message under its own result key.
        inputs.forEach { results.putCharSequence(it.resultKey, message) }
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        RemoteInput.addResultsToIntent(inputs, intent, results)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // The results source API exists from Android P (API 28) only.
            RemoteInput.setResultsSource(intent, RemoteInput.SOURCE_FREE_FORM_INPUT)

        try {
            // Stored before the send, so it stays even when the send throws. isOwnMessage reads it
            // to spot the echo of this reply.
            sentReplies[replyable.key] = SentReply(message, System.currentTimeMillis())
            send(context, replyable.action.actionIntent, intent)
            Log.i(TAG, "Sent reply to ${replyable.key}")
        } catch (e: Exception) {
            Log.w(TAG, "Reply to ${replyable.key} failed", e)
        }
    }

    /** Sends [intent] filled in with [result]. From Android 14 on, it is explicitly
     *  allowed to start an activity from the background. */
    @Throws(PendingIntent.CanceledException::class)
    private fun send(context: Context, intent: PendingIntent, result: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.send(context, 0, result, null, null, null, ActivityOptions.makeBasic()
                .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle())
        } else {
            intent.send(context, 0, result)
        }
    }

    private fun send(
        device: Device, note: PhoneNotification, icon: ByteArray?
    ) {
        if (icon == null) {
            DeviceStore.send(device, note.toPacket())
            return
        }

        // Each peer gets an icon's bytes once; later posts only name it by hash.
        val hash = PhoneNotification.iconHash(icon)
        val out = note.copy(iconHash = hash)
        val slot = "${device.id}/$hash"
        // add() returns false when this peer already holds these bytes, so only the hash travels.
        if (sentIcons.add(slot) == false) {
            DeviceStore.send(device, out.toPacket())
            return
        }

        DeviceStore.sendWithPayload(device, out.toPacket(), icon) { error ->
            // Give it another try if it didn't get through
            if (error != null) {
                // Dropping the slot makes the next post of this icon carry the bytes again.
                sentIcons.remove(slot)
            }
        }
    }

    /** Icons already sent, as `deviceId/hash`. */
    private val sentIcons = ConcurrentHashMap.newKeySet<String>()

    /** Side of the square icon bitmap sent to peers, in pixels. */
    private const val ICON_SIZE = 96

    /**
     * The notification's large icon, or the app's icon when it has none, as a PNG.
     */
    private fun icon(context: Context, sbn: StatusBarNotification): ByteArray? =
        runCatching {
            // Any failure while loading or encoding gives null, and the notification is sent
            // without an icon.
            val icon = sbn.notification.getLargeIcon()?.loadDrawable(context)
                ?: context.packageManager.getApplicationIcon(sbn.packageName)
            // The icon is drawn into a 96×96 square whatever its own shape, so non-square icons
            // are stretched.
            val bitmap = Bitmap.createBitmap(
                ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888
            )
            icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE)
            icon.draw(Canvas(bitmap))
            ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
        }.getOrNull()

    /**
     * A post is ours when its last message has no sender or is signed by the user.
     * Without message history, it is ours when its text repeats a reply we sent
     * within the echo window.
     */
    private fun isOwnMessage(sbn: StatusBarNotification): Boolean {
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.notification)
        val last = style?.messages?.lastOrNull()
        if (style != null && last != null) {
            // No author on it: nobody sends a message that way.
            val author = last.person ?: return true
            val user = style.user
            // Null keys are left out so two keyless persons never count as the same.
            val sameKey = author.key != null && author.key == user.key
            // Compared as strings, since two CharSequence types with equal text need not be equal.
            val sameName = author.name != null && author.name.toString() == user.name?.toString()
            return sameKey || sameName
        }

        val sent = sentReplies[sbn.key] ?: return false
        val text = sbn.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        // Both must hold. A reply sent at t=0 no longer matches a post at t=31 000 ms, even with
        // the same text.
        return System.currentTimeMillis() - sent.at < ECHO_WINDOW_MS && text.contains(sent.text)
    }

    private fun describe(
        context: Context,
        sbn: StatusBarNotification,
        silent: Boolean
    ): PhoneNotification? {
        val notification = sbn.notification

        // Skip our own notifications
        if (sbn.packageName == context.packageName) return null

        // Ongoing notifications are not mirrored.
        if (notification.flags and Notification.FLAG_ONGOING_EVENT != 0) return null

        // Group summaries are skipped; their children are mirrored one by one.
        if (notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null

        val extras = notification.extras
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()

        // The long text when there is one, otherwise the short line.
        val text = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()

        // A post with neither title nor text has nothing to show.
        if (title.isEmpty() && text.isEmpty()) return null

        return PhoneNotification(
            id = sbn.key,
            appName = appName(context, sbn.packageName),
            title = title,
            text = text,
            time = sbn.postTime,
            isClearable = sbn.isClearable,
            replyId = replyIdFor(sbn),
            silent = silent,
            actions = buttons(notification).map { it.title.toString() }.distinct()
        )
    }

    private fun replyIdFor(sbn: StatusBarNotification): String? {
        val notification = sbn.notification
        // Plain actions come first, so a free-form action on the notification itself wins over a
        // wearable one.
        val actions = notification.actions.orEmpty().toList() +
            Notification.WearableExtender(notification).actions
        val action = actions.firstOrNull { a ->
            a.remoteInputs?.any { it.allowFreeFormInput } == true
        } ?: return null

        // Reuse the id already handed out for this notification
        val id = replies.entries
            .firstOrNull { it.value.key == sbn.key }
            ?.key ?: UUID.randomUUID().toString()
        replies[id] = Replyable(sbn.key, action)
        return id
    }

    private fun appName(context: Context, packageName: String): String {
        val pm = context.packageManager
        return try {
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (_: PackageManager.NameNotFoundException) {
            // An app that cannot be found is shown by its package name.
            packageName
        }
    }
}
