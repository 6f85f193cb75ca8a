package com.miralin.flyylink

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin
import com.miralin.flyylink.protocol.TransferProgress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Phone side of [FlyyDrop]: incoming asks become notifications with
 * accept and decline actions, outgoing offers and their progress are
 * tracked per device.
 */
object FlyyDropPlugin : Plugin {

    const val CHANNEL_ID = "flyydrop"

    override val incoming = setOf(
        "flyylink.flyydrop.request",
        "flyylink.flyydrop.response",
        "flyylink.flyydrop.cancel",
    )

    // What arrived and waits for an answer.
    private val _asks = MutableStateFlow<List<FlyyDropAsk>>(emptyList())
    val asks = _asks.asStateFlow()

    // Outgoing offers, by device id.
    private val _sends = MutableStateFlow<Map<String, FlyyDropSend>>(emptyMap())
    val sends = _sends.asStateFlow()

    // Current receiving mode, mirrored from [drop].
    private val _receiving = MutableStateFlow(FlyyDrop.Receiving.OFF)
    val receiving = _receiving.asStateFlow()

    // End of a timed receiving window, if any.
    private val _receivingUntil = MutableStateFlow<Long?>(null)
    val receivingUntil = _receivingUntil.asStateFlow()

    // Items and text of offers still waiting for an answer, by offer id.
    private val pending = ConcurrentHashMap<String, Pending>()

    private var context: Context? = null

    val drop = FlyyDrop()

    /**
     * Restores the saved receiving mode; runs only once.
     */
    fun start(context: Context) {
        // Later calls keep the first context and the state already restored.
        if (this.context != null) return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val mode = prefs.getString(KEY_RECEIVING, null)
            ?.let { name -> FlyyDrop.Receiving.entries.firstOrNull { it.name == name } }
            ?: FlyyDrop.Receiving.OFF
        this.context = appContext
        // A saved end time of 0 stands for no timed window.
        drop.restore(mode, prefs.getLong(KEY_UNTIL, 0))
        publishReceiving()
    }

    /**
     * Chooses who may send to us — remembered for the next start.
     */
    fun setReceiving(context: Context, mode: FlyyDrop.Receiving) {
        drop.receiving = mode
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_RECEIVING, mode.name)
            .putLong(KEY_UNTIL, drop.receivingUntil ?: 0)
            .apply()
        publishReceiving()
    }

    /**
     * Offers items and an optional text to a device. Only the request
     * goes out here; the content follows once the offer is accepted.
     */
    fun send(deviceId: String, items: List<ShareSender.Item>, text: String? = null) {
        val device = DeviceStore.find(deviceId) ?: return

        val offer = drop.request(
            deviceId,
            items.map { FlyyDrop.Item(it.name, it.size) },
            text,
        )
        // Without an id in the offer, nothing is tracked or sent.
        val id = offer.string(EXTRA_ID) ?: return
        // Stored before the offer goes out, so an immediate response finds its items and text.
        pending[id] = Pending(items, text)
        // One row per device: a new offer replaces the previous row for that device.
        _sends.update { it + (deviceId to FlyyDropSend(id, FlyyDropSend.Stage.WAITING)) }
        DeviceStore.send(device, offer)
    }

    /**
     * Takes back an offer that has not been answered yet.
     */
    fun cancelSend(deviceId: String) {
        val send = _sends.value[deviceId] ?: return
        // Only an unanswered offer can be taken back; once sending has started, this call changes
        // nothing.
        if (send.stage != FlyyDropSend.Stage.WAITING) return
        pending.remove(send.id)
        drop.cancel(send.id)?.let { packet ->
            DeviceStore.find(deviceId)?.let { DeviceStore.send(it, packet) }
        }
        _sends.update { it - deviceId }
    }

    /**
     * Removes the finished rows.
     */
    fun clearFinished() {
        // Rows still waiting or sending stay.
        _sends.update { current -> current.filterValues { !it.isFinished } }
    }

    /**
     * Starts sending once the offer is accepted.
     */
    private fun onResponse(device: Device, packet: NetworkPacket) {
        val event = drop.onResponse(device.id, packet) ?: return
        val id = event.offer.id
        // Removing the pending entry makes a response count once. A response to a cancelled,
        // expired or unknown offer ends here.
        val offered = pending.remove(id) ?: return

        if (!event.accepted) {
            setSend(device.id, FlyyDropSend(id, FlyyDropSend.Stage.DECLINED, reason = event.reason))
            return
        }

        setSend(
            device.id,
            FlyyDropSend(
                id,
                FlyyDropSend.Stage.SENDING,
                TransferProgress.Snapshot(0, event.offer.totalSize, null, null),
            ),
        )

        // The text goes out before the files.
        offered.text?.let { sent ->
            val sendContext = context ?: return
            ShareSender.sendText(sendContext, device.id, sent, id)
        }

        // A text-only offer has no file to stream: answered, it is sent.
        if (offered.items.isEmpty()) {
            setSend(device.id, FlyyDropSend(id, FlyyDropSend.Stage.SENT))
            return
        }

        val sendContext = context ?: return
        ShareSender.sendFiles(
            sendContext,
            device.id,
            offered.items,
            id,
            { snapshot ->
                setSend(device.id, FlyyDropSend(id, FlyyDropSend.Stage.SENDING, snapshot))
            },
            { error ->
                setSend(
                    device.id,
                    FlyyDropSend(
                        id,
                        if (error == null) FlyyDropSend.Stage.SENT else FlyyDropSend.Stage.FAILED,
                    ),
                )
            },
        )
    }

    /**
     * Writes only when the device's row still holds this offer id. Late progress or results from
     * an offer that was replaced, cancelled or cleared are dropped.
     */
    private fun setSend(deviceId: String, send: FlyyDropSend) {
        _sends.update { current ->
            if (current[deviceId]?.id == send.id) current + (deviceId to send) else current
        }
    }

    /**
     * Answers an ask with acceptance. The reply is sent only if the asking device is still known.
     */
    fun accept(id: String) {
        val ask = take(id) ?: return
        drop.accept(id)?.let { packet ->
            DeviceStore.find(ask.offer.deviceId)?.let { DeviceStore.send(it, packet) }
        }
    }

    /**
     * Answers an ask with a refusal. The reply is sent only if the asking device is still known.
     */
    fun decline(id: String) {
        val ask = take(id) ?: return
        drop.decline(id)?.let { packet ->
            DeviceStore.find(ask.offer.deviceId)?.let { DeviceStore.send(it, packet) }
        }
    }

    /**
     * Takes the ask out of the queue and cancels its notification.
     */
    private fun take(id: String): FlyyDropAsk? {
        // Returns null once the ask is gone, so a second tap or a late notification action does
        // nothing.
        val ask = _asks.value.find { it.offer.id == id } ?: return null
        _asks.update { current -> current.filterNot { it.offer.id == id } }
        context?.getSystemService(NotificationManager::class.java)
            ?.cancel(notificationId(id))
        return ask
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        when (packet.type) {
            "flyylink.flyydrop.request" -> onRequest(device, packet)
            "flyylink.flyydrop.response" -> onResponse(device, packet)
            // A withdrawn offer takes its ask along.
            "flyylink.flyydrop.cancel" ->
                drop.onCancel(device.id, packet)?.let(::ended)
        }
    }

    private fun onRequest(device: Device, packet: NetworkPacket) {
        // The paired flag lets the receiving mode decide between asking, replying directly or
        // ignoring.
        when (val incoming = drop.onRequest(device.id, packet, device.isPaired)) {
            is FlyyDrop.Incoming.Ask -> {
                val ask = FlyyDropAsk(
                    incoming.offer,
                    device.name,
                    device.link.identity.deviceType,
                    device.isPaired,
                )
                // The ask is queued before the notification, so it exists even if notifying fails.
                _asks.update { it + ask }
                notifyAsk(ask)
            }

            is FlyyDrop.Incoming.Reply -> DeviceStore.send(device, incoming.packet)
            null -> Unit
        }
    }

    /**
     * Each call expires stale offers and catches a window that closed on its own.
     */
    fun tick() {
        // Offers that timed out end like withdrawn ones.
        drop.expire().forEach(::ended)
        // A timed receiving window may have closed; publish the change.
        if (_receiving.value != drop.receiving) publishReceiving()
    }

    /**
     * Ends an offer on both sides: the ask and its notification go, and
     * an outgoing offer still waiting for an answer is marked unanswered.
     */
    private fun ended(offer: FlyyDrop.Offer) {
        // An incoming offer has no pending entry and an outgoing one has no ask. Only an outgoing
        // offer still waiting is marked as unanswered.
        take(offer.id)
        pending.remove(offer.id)?.let {
            setSend(offer.deviceId, FlyyDropSend(offer.id, FlyyDropSend.Stage.NO_ANSWER))
        }
    }

    private class Pending(val items: List<ShareSender.Item>, val text: String?)

    private fun publishReceiving() {
        _receiving.value = drop.receiving
        _receivingUntil.value = drop.receivingUntil
    }

    // Extensions counted as photos in the summary.
    private val IMAGE_EXTENSIONS =
        setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif")

    private fun notifyAsk(ask: FlyyDropAsk) {
        val context = context ?: return
        val id = ask.offer.id

        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.lucide_radar)
            .setContentTitle(context.getString(R.string.flyydrop_ask_title, ask.deviceName))
            .setContentText(summary(context, ask.offer))
            .setContentIntent(MainActivity.pendingIntent(context))
            .setCategory(Notification.CATEGORY_MESSAGE)
            // Dismissed after a minute.
            .setTimeoutAfter(FlyyDrop.ASK_MS)
            .setAutoCancel(true)
            .addAction(
                Notification.Action.Builder(
                    null,
                    context.getString(R.string.flyydrop_decline),
                    action(context, ACTION_DECLINE, id),
                ).build(),
            )
            .addAction(
                Notification.Action.Builder(
                    null,
                    context.getString(R.string.flyydrop_accept),
                    action(context, ACTION_ACCEPT, id),
                ).build(),
            )
            .build()

        // A failed post is swallowed; the ask stays in the queue and can still be answered from
        // the app.
        runCatching {
            context.getSystemService(NotificationManager::class.java)
                .notify(notificationId(id), notification)
        }
    }

    /**
     * Names the ask in one line — the asking device is already the title.
     */
    fun summary(context: Context, offer: FlyyDrop.Offer): String {
        val items = offer.items
        if (items.isEmpty()) {
            // Text only: its first line.
            return offer.text?.lineSequence()?.firstOrNull() ?: ""
        }
        // True only when every item has an image extension. A name without a dot is compared
        // whole, and case is ignored, so "IMG.JPG" counts.
        val images = items.all {
            it.name.substringAfterLast('.').lowercase() in IMAGE_EXTENSIONS
        }
        val what = when {
            // A single item is named directly, whatever its type.
            items.size == 1 -> items.first().safeName
            images -> context.resources.getQuantityString(
                R.plurals.share_photos,
                items.size,
                items.size,
            )
            else -> context.resources.getQuantityString(
                R.plurals.share_files,
                items.size,
                items.size,
            )
        }
        // Joins the item text and the total size with a middle dot, e.g. a 4.2 MB total ends in "
        // · 4.2 MB".
        return what + " \u00B7 " + Formatter.formatShortFileSize(context, offer.totalSize)
    }

    private fun action(context: Context, action: String, id: String): PendingIntent {
        val intent = Intent(context, ActionReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_ID, id)
        // Adding the action's hash gives accept and decline of the same offer different request
        // codes, so one PendingIntent does not replace the other. FLAG_UPDATE_CURRENT refreshes
        // the id extra when a code repeats.
        return PendingIntent.getBroadcast(
            context,
            notificationId(id) + action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Maps an offer id into 3000..68535 using only the low 16 bits of its hash, e.g. a hash of
     * 0x12345 keeps 0x2345 (9029) and gives 12029.
     */
    private fun notificationId(id: String) = 3000 + (id.hashCode() and 0xFFFF)

    private const val EXTRA_ID = "id"
    private const val ACTION_ACCEPT = "com.miralin.flyylink.FLYYDROP_ACCEPT"
    private const val ACTION_DECLINE = "com.miralin.flyylink.FLYYDROP_DECLINE"

    // Where the receiving choice is kept between starts.
    private const val PREFS = "flyylink"
    private const val KEY_RECEIVING = "flyydrop_receiving"
    private const val KEY_UNTIL = "flyydrop_until"

    /**
     * Carries the button taps into the queue.
     */
    class ActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getStringExtra(EXTRA_ID) ?: return
            // Any other action is ignored.
            when (intent.action) {
                ACTION_ACCEPT -> accept(id)
                ACTION_DECLINE -> decline(id)
            }
        }
    }
}
