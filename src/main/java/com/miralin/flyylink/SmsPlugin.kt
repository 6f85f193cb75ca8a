/*
 * Serves SMS and MMS history to paired devices and pushes new messages as they arrive. Requests
 * from onPacket are posted to one background handler thread, which also receives the content
 * observer's callbacks, so queries, sends and pushes run one at a time. start must run first: it
 * stores the application context that onPacket and sendNew need and registers the observer, which
 * stop removes. Request replies and pushes both go through query, which merges text and MMS rows
 * into one newest-first list with dates in milliseconds, while newestSent is the watermark that
 * pushes are measured from.
 */
package com.miralin.flyylink

import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Telephony
import android.telephony.SmsManager
import android.util.Log
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.Plugin
import com.miralin.flyylink.protocol.Sms
import com.miralin.flyylink.protocol.SmsAddress
import com.miralin.flyylink.protocol.SmsAttachment
import com.miralin.flyylink.protocol.SmsMessage

/**
 * SMS plugin: full history on request, plus live pushes for new messages.
 */
object SmsPlugin : Plugin {
    /**
     * Packet types routed to handle; any other type reaching handle is ignored.
     */
    override val incoming = setOf(
        "kdeconnect.sms.request",
        "kdeconnect.sms.request_conversations",
        "kdeconnect.sms.request_conversation",
    )

    /**
     * Address type that mmsAddresses sorts to the front of the list.
     */
    private const val MMS_FROM = 137
    /**
     * Size passed to Contacts.encode for each image part's preview.
     */
    private const val THUMBNAIL_SIZE = 320
    /**
     * Per-provider row cap: texts and mms each return at most this many rows, so a merged query
     * holds up to 10000 rows. Conversations whose newest message is outside the newest 5000 of
     * each kind are missing from latestPerThread.
     */
    private const val SCAN_LIMIT = 5000

    /**
     * Null until start runs, and onPacket and sendNew do nothing while it is null. Holding the
     * application context rather than the caller's avoids keeping an activity alive.
     */
    private var context: Context? = null
    /**
     * Started once when the object initialises and never quit, so every request and observer
     * callback is serialised on its looper.
     */
    private val worker = HandlerThread("flyylink-sms").also { it.start() }
    private val handler = Handler(worker.looper)

    // newestSent is written from start() and from the worker thread.
    @Volatile
    private var newestSent = 0L
    @Volatile
    private var observing = false

    /**
     * Bound to handler, so onChange runs on the worker thread. Any change under the provider, such
     * as a read flag being set, triggers a query, and sendNew returns early when nothing newer
     * turns up.
     */
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) = sendNew()
    }

    @Synchronized
    fun start(context: Context) {
        this.context = context.applicationContext
        // A repeated call only refreshes the context. Without READ_SMS nothing is registered and
        // newestSent is left alone, so start can be called again once permission is granted.
        if (observing || !canRead(context)) return
        // Messages dated before registration are never pushed; they reach the peer only through
        // requests.
        newestSent = System.currentTimeMillis()
        // observing records whether registration succeeded, so a failed attempt lets the next
        // start try again.
        observing = runCatching {
            // Watches both SMS and MMS ("mms-sms" is the unified provider).
            context.contentResolver.registerContentObserver(
                Uri.parse("content://mms-sms/"), true, observer
            )
        }.isSuccess
    }

    @Synchronized
    fun stop(context: Context) {
        // Any exception from unregistering is swallowed, so stop works whether or not start
        // registered. The stored context is kept, so requests are still answered after stop.
        runCatching { context.contentResolver.unregisterContentObserver(observer) }
        observing = false
    }

    fun canRead(context: Context): Boolean =
        context.checkSelfPermission(android.Manifest.permission.READ_SMS) ==
            PackageManager.PERMISSION_GRANTED

    override fun onPaired(device: Device) {
        super.onPaired(device)
    }

    override fun onPacket(device: Device, packet: NetworkPacket) {
        // Packets that arrive before start, or without READ_SMS, are dropped with no reply.
        val context = this.context ?: return
        if (!canRead(context)) return

        // Queries and image decoding run off the caller's thread; any exception is logged and the
        // request gets no answer.
        handler.post {
            runCatching { handle(context, device, packet) }
                .onFailure { Log.w(TAG, "SMS request failed", it) }
        }
    }

    private fun handle(context: Context, device: Device, packet: NetworkPacket) {
        // A conversation request that Sms.conversationRequest returns null for is dropped. When
        // the request gives no count, 50 messages are sent.
        when (packet.type) {
            "kdeconnect.sms.request_conversations" ->
                // Latest message per thread.
                DeviceStore.send(device, Sms.messagesPacket(latestPerThread(context)))

            "kdeconnect.sms.request_conversation" -> Sms.conversationRequest(packet)?.let { request ->
                DeviceStore.send(
                    device,
                    Sms.messagesPacket(
                        thread(context, request.threadId, request.before, request.count ?: 50)
                    ),
                )
            }

            "kdeconnect.sms.request" -> Sms.sendRequest(packet)?.let { send(context, it) }
        }
    }

    private fun send(context: Context, request: Sms.SendRequest) {
        // Without SEND_SMS the request is dropped silently.
        if (context.checkSelfPermission(android.Manifest.permission.SEND_SMS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        val manager = smsManager(context, request.subscriptionId)
        // divideMessage splits the body into SMS-sized parts. The same parts then go to each
        // address as a separate multipart message, not as one group message, and no sent or
        // delivery callbacks are requested.
        val parts = manager.divideMessage(request.body)
        request.addresses.forEach { address ->
            manager.sendMultipartTextMessage(address, null, parts, null, null)
        }
    }

    @Suppress("DEPRECATION")
    private fun smsManager(context: Context, subscriptionId: Int?): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val system = context.getSystemService(SmsManager::class.java)
            if (subscriptionId != null) system.createForSubscriptionId(subscriptionId) else system
        } else if (subscriptionId != null) {
            SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        } else SmsManager.getDefault()

    private fun sendNew() {
        val context = this.context ?: return
        // Read once, so the query and the new watermark use the same value even if start writes
        // newestSent meanwhile.
        val since = newestSent
        val fresh = runCatching { query(context, since = since) }.getOrNull().orEmpty()
        if (fresh.isEmpty()) return

        // maxOf keeps the watermark from moving backwards: since 1000 with fresh dates 1500 and
        // 1200 gives 1500.
        newestSent = maxOf(since, fresh.maxOf { it.date })
        DeviceStore.sendToPaired(Sms.messagesPacket(fresh))
    }

    /**
     * query returns newest first and groupBy keeps keys in first-seen order, so threads come out
     * ordered by their latest message, which maxBy picks.
     */
    private fun latestPerThread(context: Context): List<SmsMessage> =
        query(context, limit = SCAN_LIMIT)
            .groupBy { it.threadId }
            .values
            .map { messages -> messages.maxBy { it.date } }

    /**
     * Each provider is capped at count, so up to twice count rows merge before take keeps the
     * newest. With count 50, 50 texts and 50 MMS merge into 100 rows and the oldest 50 are
     * dropped.
     */
    private fun thread(context: Context, threadId: Long, before: Long?, count: Int): List<SmsMessage> =
        query(context, threadId, before, limit = count)
            .sortedByDescending { it.date }
            .take(count)

    /** Everything matching the filter, newest first, across SMS and MMS. */
    private fun query(
        context: Context,
        threadId: Long? = null,
        before: Long? = null,
        since: Long? = null,
        limit: Int = SCAN_LIMIT,
    ): List<SmsMessage> =
        (texts(context, threadId, before, since, limit) + mms(context, threadId, before, since, limit))
            .sortedByDescending { it.date }

    /**
     * The LIMIT is appended to the sort-order string, so the provider caps rows in its SQL. Each
     * row carries one address named through Contacts.name, and a negative subscription id becomes
     * null.
     */
    private fun texts(
        context: Context,
        threadId: Long?,
        before: Long?,
        since: Long?,
        limit: Int,
    ): List<SmsMessage> {
        // Scale 1 passes before and since through unchanged, since SMS dates are compared in
        // milliseconds.
        val (selection, args) = filters("thread_id", "date", threadId, before, since, 1)
        val projection = arrayOf(
            Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE,
            Telephony.Sms.READ, Telephony.Sms.SUBSCRIPTION_ID,
        )
        return context.contentResolver.query(
            Telephony.Sms.CONTENT_URI, projection, selection, args,
            "${Telephony.Sms.DATE} DESC LIMIT $limit",
        )?.use { cursor ->
            cursor.rows().map { c ->
                val address = c.getString(2).orEmpty()
                // The positional flag is true only for inbox rows; every other message type gives
                // false.
                SmsMessage(
                    id = c.getLong(0),
                    threadId = c.getLong(1),
                    body = c.getString(3).orEmpty(),
                    addresses = listOf(
                        SmsAddress(address, Contacts.name(context, address))
                    ),
                    date = c.getLong(4),
                    c.getInt(5) == Telephony.Sms.MESSAGE_TYPE_INBOX,
                    isRead = c.getInt(6) != 0,
                    subscriptionId = c.getInt(7).takeIf { id -> id >= 0 },
                )
            }.toList()
        }.orEmpty()
    }

    private fun mms(
        context: Context,
        threadId: Long?,
        before: Long?,
        since: Long?,
        limit: Int,
    ): List<SmsMessage> {
        // MMS dates are stored in seconds.
        val (selection, args) = filters("thread_id", "date", threadId, before, since, 1000)
        val projection = arrayOf(
            Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE,
            Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ, Telephony.Mms.SUBSCRIPTION_ID,
        )
        return context.contentResolver.query(
            Telephony.Mms.CONTENT_URI, projection, selection, args,
            "${Telephony.Mms.DATE} DESC LIMIT $limit",
        )?.use { cursor ->
            cursor.rows().map { c ->
                val mmsId = c.getLong(0)
                // Each row runs its own part and address queries and may decode images, so MMS
                // rows cost far more than text rows.
                val parts = parts(context, mmsId)
                // id is negated so it cannot equal a positive SMS _ID in the merged list. date is
                // multiplied by 1000 so it sorts against text dates in milliseconds.
                SmsMessage(
                    id = -mmsId,
                    threadId = c.getLong(1),
                    body = parts.first,
                    addresses = mmsAddresses(context, mmsId),
                    date = c.getLong(2) * 1000,
                    c.getInt(3) == Telephony.Mms.MESSAGE_BOX_INBOX,
                    isRead = c.getInt(4) != 0,
                    subscriptionId = c.getInt(5).takeIf { id -> id >= 0 },
                    attachments = parts.second,
                )
            }.toList()
        }.orEmpty()
    }

    /**
     * Builds an AND-joined selection with ? placeholders and a matching argument array, in thread,
     * before, since order. With no filters both are null, and the provider returns every row up to
     * the LIMIT.
     */
    private fun filters(
        threadColumn: String,
        dateColumn: String,
        threadId: Long?,
        before: Long?,
        since: Long?,
        scale: Long,
    ): Pair<String?, Array<String>?> {
        val clauses = mutableListOf<String>()
        val args = mutableListOf<String>()
        threadId?.let {
            clauses += "$threadColumn = ?"
            args += it.toString()
        }
        before?.let {
            clauses += "$dateColumn < ?"
            // before and since arrive in milliseconds and are divided by scale to match the
            // column, so MMS (scale 1000) compares seconds. A row counts while any millisecond of
            // its second could pass, so a text and an MMS in one second both go out: before
            // 5500 ms becomes 6 and since 5500 ms becomes 4.
            args += ((it + scale - 1) / scale).toString()
        }
        since?.let {
            clauses += "$dateColumn > ?"
            // Division truncates toward zero, so since 0 with scale 1000 gives (0 - 999) / 1000 =
            // 0.
            args += ((it - scale + 1) / scale).toString()
        }
        return if (clauses.isEmpty()) null to null
        else clauses.joinToString(" AND ") to args.toTypedArray()
    }

    /** An MMS's text body and its image attachments. */
    private fun parts(context: Context, mmsId: Long): Pair<String, List<SmsAttachment>> {
        val body = StringBuilder()
        val attachments = mutableListOf<SmsAttachment>()

        // Parts are matched by their mid column, which holds the owning MMS id.
        context.contentResolver.query(
            Uri.parse("content://mms/part"),
            arrayOf(Telephony.Mms.Part._ID, Telephony.Mms.Part.CONTENT_TYPE, Telephony.Mms.Part.TEXT),
            "mid = ?",
            arrayOf(mmsId.toString()),
            null,
        )?.use { cursor ->
            cursor.rows().forEach { c ->
                val partId = c.getLong(0)
                val type = c.getString(1).orEmpty()
                // text/plain parts are concatenated in cursor order with no separator; image parts
                // become attachments and every other type is skipped.
                when {
                    type == "text/plain" -> body.append(c.getString(2).orEmpty())
                    // Each image part is opened and decoded here to build its thumbnail.
                    type.startsWith("image/") -> attachments += SmsAttachment(
                        partId = partId,
                        mimeType = type,
                        uniqueId = "part-$partId",
                        thumbnail = thumbnail(context, partId),
                    )
                }
            }
        }
        return body.toString() to attachments
    }

    /**
     * A preview of an image MMS part, encoded at [THUMBNAIL_SIZE]; null if the part
     * can't be opened or decoded.
     */
    private fun thumbnail(context: Context, partId: Long): String? = runCatching {
        // runCatching turns an open or encode failure into null, and a stream decodeStream cannot
        // decode yields null, which skips encode.
        context.contentResolver.openInputStream(Uri.parse("content://mms/part/$partId"))
            ?.use { BitmapFactory.decodeStream(it) }
            ?.let { bitmap -> Contacts.encode(bitmap, THUMBNAIL_SIZE) }
    }.getOrNull()

    private fun mmsAddresses(context: Context, mmsId: Long): List<SmsAddress> {
        // Placeholder addresses to skip.
        val placeholders = setOf("insert-address-token", "")
        // Booleans sort false before true, so sorting descending puts FROM entries first, and the
        // stable sort keeps the rest in cursor order. distinctBy keeps the first copy of each
        // address, so a sender also listed as a recipient stays in front.
        context.contentResolver.query(
            Uri.parse("content://mms/$mmsId/addr"),
            arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
            null, null, null,
        )?.use { cursor ->
            return cursor.rows()
                .map { c -> c.getString(0).orEmpty() to c.getInt(1) }
                .filterNot { (address, _) -> address in placeholders }
                // The FROM address leads.
                .sortedByDescending { (_, type) -> type == MMS_FROM }
                .map { (address, _) -> SmsAddress(address, Contacts.name(context, address)) }
                .distinctBy { it.address }
                .toList()
        }
        // Reached only when the provider returns no cursor.
        return emptyList()
    }

    /**
     * Each element is the same cursor moved forward, so values must be read inside each step.
     * Every caller ends with toList or forEach inside use, so rows are read before the cursor
     * closes.
     */
    private fun Cursor.rows(): Sequence<Cursor> = generateSequence { if (moveToNext()) this else null }

    private const val TAG = "FlyyLinkSms"
}
