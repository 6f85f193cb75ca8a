/*
 * Tests SMS with a paired peer over the sms provider. The peer lists threads by their latest
 * message, reads one thread newest first, sends a text on SIM 1 through SmsManager, and gets new
 * messages pushed as they are inserted. The MMS part then installs the mms provider. It checks
 * that an MMS dated in seconds is pushed with its date in milliseconds and sorts correctly when
 * paging back through its thread.
 */
package com.miralin.flyylink

import android.Manifest
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import com.miralin.flyylink.protocol.Sms
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobsSmsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() {
        JobsProvider.install("sms")
        LinkHarness.start()
        LinkHarness.grant(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS)
    }

    @After fun stop() = LinkHarness.stop()

    /**
     * Every row is an incoming (type 1), read message from 555 with sub_id -1; only the thread,
     * body and date differ.
     */
    private fun message(thread: Int, body: String, date: Long) = app.contentResolver.row(Telephony.Sms.CONTENT_URI,
        "thread_id" to thread, "address" to "555", "body" to body, "date" to date, "type" to 1, "read" to 1, "sub_id" to -1)

    private fun TestPeer.bodies() = Sms.messages(await("kdeconnect.sms.messages"))!!.map { it.body }

    @Test fun listsThreadsSendsAndPushesNewMessages() {
        message(1, "old", 1000)
        message(1, "new", 2000)
        message(2, "other", 1500)
        val mac = TestPeer.paired()
        mac.send(Sms.requestConversations())
        // Thread 1's latest message is new at 2000 and thread 2's is other at 1500, so the list
        // holds those two bodies in that order.
        assertEquals(listOf("new", "other"), mac.bodies())
        mac.send(Sms.requestConversation(1))
        // Within thread 1, new at 2000 comes before old at 1000.
        assertEquals(listOf("new", "old"), mac.bodies())

        // SIM 1: without a system SMS service here, the default SIM can't be looked up.
        mac.send(Sms.send(listOf("556"), "on my way", subscriptionId = 1))
        val sms = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))
        waitFor("sent") { sms.lastSentMultipartTextMessageParams != null }
        val sent = sms.lastSentMultipartTextMessageParams
        assertEquals(listOf("556", "on my way"), listOf(sent.destinationAddress, sent.parts.joinToString("")))

        // Dated ahead of now; inserting it alone sends the peer a messages packet holding only
        // live.
        message(2, "live", System.currentTimeMillis() + 1000)
        assertEquals(listOf("live"), mac.bodies())

        // An MMS, dated in seconds, in the second of a text pushed before it: pushed, and paged.
        JobsProvider.install("mms")
        // second counts whole seconds; later is placed 500 ms into it, so the MMS dated second,
        // once scaled to milliseconds, is 500 ms older than later.
        val second = System.currentTimeMillis() / 1000 + 5
        message(2, "later", second * 1000 + 500)
        assertEquals(listOf("later"), mac.bodies())
        app.contentResolver.row(Uri.parse("content://mms"), "thread_id" to 2, "date" to second, "msg_box" to 1,
            "read" to 1, "sub_id" to -1)
        assertEquals(second * 1000, Sms.messages(mac.await("kdeconnect.sms.messages"))!!.single().date)
        // Paging before later's time gives the MMS at second*1000 first with an empty body, then
        // live at about now+1000, then other at 1500; later itself is left out.
        mac.send(Sms.requestConversation(2, before = second * 1000 + 500))
        assertEquals(listOf("", "live", "other"), mac.bodies())
    }
}
