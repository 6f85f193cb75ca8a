/*
 * Checks the feature packet helpers by building packets with each companion's builders, parsing
 * them back and asserting equality. It then feeds hand-built packets through the parsers to pin
 * down which missing, mistyped or out-of-range fields fall back to defaults and which make a
 * parser return null. The `with(...)` scopes let builders and parsers be called unqualified, and
 * no state is shared between tests.
 */
package com.miralin.flyylink.protocol

import com.miralin.flyylink.protocol.NetworkPacket.Companion.body
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.*
import org.junit.Test

class FeaturePacketsTest {
    @Test fun `share parse order, file needs payload size, resume offset`() = with(Share) {
        // A file share parses only when the packet carries a payload size. The extra 1L argument
        // does not appear in the parsed Share.File.
        val file = file("a.txt", 9, 1L, "t1", offset = 4).copy(payloadSize = 9)
        assertEquals(Share.File("a.txt", 9, "t1", 4), fromPacket(file))
        // A filename without a payload size gives null rather than falling through to the url, so
        // the file check comes first.
        assertNull(fromPacket(file.copy(payloadSize = null, body = body("filename" to "a", "url" to "u"))))
        // With no offset given, the builder writes no offset key at all.
        assertFalse("flyylink.offset" in file("a", 1).body)
        // When both url and text are present, the url wins.
        assertEquals(Share.Link("u"), fromPacket(pk("kdeconnect.share.request", "url" to "u", "text" to "t")))
        assertEquals(Share.Text("t"), fromPacket(text("t")))
        // Parsing checks the packet type, so a resume packet is never read as shared text.
        assertNull(fromPacket(text("t").copy(type = "flyylink.share.resume")))
        // safeName strips the path parts and dots from "../x\\..a.txt", leaving "a.txt". A name
        // that reduces to nothing, like "dir/..", becomes "file".
        assertEquals(listOf("a.txt", "file"), listOf("../x\\..a.txt", "dir/..").map { Share.File(it, 0).safeName })
        // An offset of zero is a valid resume point.
        assertEquals("t" to 0L, resumeRequest(resume("t", 0)))
        // Negative offsets are rejected, and so is a resume packet that carries no token.
        assertNull(resumeRequest(resume("t", -1)) ?: resumeRequest(pk("flyylink.share.resume", "offset" to 1)))
    }

    @Test fun `sms messages round trip and read leniently`() {
        val sms = SmsMessage(1, 2, "hi", listOf(SmsAddress("+1", "Ann"), SmsAddress("+2")), 3, isIncoming = false,
            isRead = false, subscriptionId = 4, attachments = listOf(SmsAttachment(5, "image/png", "u", "th")))
        // The full message, including addresses with and without names and attachments, survives
        // the packet round trip.
        assertEquals(listOf(sms), Sms.messages(Sms.messagesPacket(listOf(sms))))
        // The id is given as the string "7" and read is a boolean, to check that the reader
        // tolerates loose types.
        val odd = body("_id" to "7", "thread_id" to 8, "read" to true)
        // The non-object entry is skipped. The missing body, addresses and date default to "",
        // empty and 0, and isIncoming defaults to true.
        assertEquals(listOf(SmsMessage(7, 8, "", emptyList(), 0, isIncoming = true)),
            Sms.messages(pk("kdeconnect.sms.messages", "messages" to JsonArray(listOf(JsonPrimitive(1), odd)))))
        assertFalse(SmsMessage.fromJson(body("_id" to 7, "thread_id" to 8, "read" to false))!!.isRead)
        // thread_id is required. A packet of another type yields null, not an empty list.
        assertNull(SmsMessage.fromJson(body("_id" to 7)) ?: Sms.messages(pk("kdeconnect.sms.request")))
    }

    @Test fun `sms conversation and send requests`() = with(Sms) {
        // A start timestamp of 0 reads back as null.
        assertEquals(Sms.ConversationRequest(9, null, 5), conversationRequest(requestConversation(9, 0, 5)))
        // A string threadID is accepted. A missing count stays null.
        assertEquals(Sms.ConversationRequest(9, 4, null),
            conversationRequest(pk("kdeconnect.sms.request_conversation", "threadID" to "9", "rangeStartTimestamp" to 4)))
        assertNull(conversationRequest(pk("kdeconnect.sms.request_conversation")))
        assertEquals(Sms.SendRequest(listOf("+1", "+2"), "yo", 3), sendRequest(send(listOf("+1", "+2"), "yo", 3)))
        // This local helper shadows the companion's send builder for the rest of the test.
        fun send(vararg pairs: Pair<String, Any?>) = sendRequest(pk("kdeconnect.sms.request", *pairs))
        // With no addresses array, the single phoneNumber becomes the address list.
        assertEquals(listOf("+3"), send("messageBody" to "yo", "phoneNumber" to "+3")?.addresses)
        // An explicit empty addresses array rejects the request instead of falling back to
        // phoneNumber.
        assertNull(send("messageBody" to "yo", "phoneNumber" to "+3", "addresses" to JsonArray(emptyList())))
        // messageBody is required.
        assertNull(send("phoneNumber" to "+3"))
    }

    @Test fun `photos paging, downloads and files with defaults`() = with(Photos) {
        // Leaving out the limit gives PAGE.
        assertEquals(Photos.Request(5, PAGE), request(request(5)))
        // A zero cursor reads as null, and the limit is clamped: 500 becomes 200 and 0 becomes 1.
        assertEquals(listOf(Photos.Request(null, 200), Photos.Request(null, 1)), listOf(request(0, 500), request(null, 0)).map { request(it) })
        val photo = PhonePhoto(1, "a.mp4", 2, "video/mp4", 3, 4, 5, "th")
        assertEquals(Photos.Page(listOf(photo), true), page(pagePacket(listOf(photo), true)))
        // The three entries are a non-object, an object without an id, and an object whose
        // thumbnail is a number.
        val entries = JsonArray(listOf(JsonPrimitive(1), body("name" to "x"), body("id" to 2, "thumbnail" to 5)))
        val page = page(pk("flyylink.photos", "photos" to entries))
        // Only the entry with an id survives. Its name, size and mime type default to "", 0 and
        // "image/jpeg", the numeric thumbnail is dropped, and a missing hasMore means false.
        assertEquals(Photos.Page(listOf(PhonePhoto(2, "", 0, "image/jpeg")), false), page)
        assertTrue(photo.isVideo && !page!!.photos[0].isVideo)
        // The preview flag round-trips and defaults to false.
        assertEquals(listOf(Photos.Download(3, true), Photos.Download(3, false)), listOf(download(3, true), download(3)).map { download(it) })
        // A false preview is left out of the body rather than written as false.
        assertFalse("preview" in download(3).body)
        assertEquals(Photos.File(1, "a", "image/png"), file(filePacket(Photos.File(1, "a", "image/png"))))
        // A file packet with only an id gets an empty name and "image/jpeg".
        assertEquals(Photos.File(1, "", "image/jpeg"), file(pk("flyylink.photos.file", "id" to 1)))
        // Both parsers require an id.
        assertNull(download(pk("flyylink.photos.download")) ?: file(pk("flyylink.photos.file")))
    }

    @Test fun `notifications round trip, cancels, leniency`() = with(PhoneNotification) {
        val n = PhoneNotification("k", "Mail", "Hi", "", 42, false, "r", true, iconHash(byteArrayOf(1)), listOf("Open"))
        // Pins the hash of a one-byte icon, so any change to the hashing shows up here.
        assertEquals("55a54008ad1ba589aa210d2629c1df41", n.iconHash)
        assertEquals("Hi", n.toPacket().string("ticker"))
        assertEquals(n, fromPacket(n.toPacket()))
        // A sparse notification with an empty reply id and a blank action.
        val loose = pk("kdeconnect.notification", "id" to "k", "time" to 7, "requestReplyId" to "", "actions" to listOf("", "A"))
        // The empty reply id falls back to its default and the blank action is dropped.
        assertEquals(PhoneNotification("k", "", "", "", 7, actions = listOf("A")), fromPacket(loose))
        assertEquals("k", cancelledId(cancelPacket("k")))
        // An id is required. A cancel packet is not read as a notification, and a live
        // notification has no cancelled id.
        assertNull(fromPacket(pk("kdeconnect.notification")) ?: fromPacket(cancelPacket("k")) ?: cancelledId(n.toPacket()))
    }

    @Test fun `notification requests from the desktop`() = with(NotificationRequests) {
        assertEquals(NotificationAction("k", "Open"), NotificationAction.fromPacket(action("k", "Open")))
        // An empty action name is rejected.
        assertNull(NotificationAction.fromPacket(action("k", "")))
        // Only type and body are compared, so packet ids and other fields do not affect the
        // result.
        assertEquals(listOf(pk(PacketType.NOTIFICATION_REQUEST, "request" to true), pk(PacketType.NOTIFICATION_REQUEST, "cancel" to "k"),
            pk(PacketType.NOTIFICATION_REPLY, "requestReplyId" to "r", "message" to "ok")).map { it.type to it.body },
            listOf(requestAll(), dismiss("k"), reply("r", "ok")).map { it.type to it.body })
    }

    @Test fun `media player round trip, defaults, art skipped`() {
        val p = MediaPlayer("vlc", "T", "A", "B", true, 5, 9, 70, false, false, true, true, true, "u")
        assertEquals(p, MediaPlayer.fromPacket(p.toPacket()))
        // Only the player name is required. An empty albumArtUrl reads as absent.
        assertEquals(MediaPlayer("vlc"), MediaPlayer.fromPacket(pk("kdeconnect.mpris", "player" to "vlc", "albumArtUrl" to "")))
        // Album-art and player-list packets are not parsed as player state.
        assertNull(MediaPlayer.fromPacket(Media.albumArtPacket("vlc", "u")) ?: MediaPlayer.fromPacket(Media.playerListPacket(listOf("vlc"))))
    }

    @Test fun `media requests round trip, volume clamp`() = with(MediaRequest) {
        // Each request kind survives its own round trip.
        for (r in listOf(playerList(), nowPlaying("v"), action("v", MediaAction.PLAY_PAUSE), seek("v", 5), albumArt("v", "u"))) {
            assertEquals(r, fromPacket(r.toPacket()))
        }
        // A now-playing request also asks for the volume.
        assertEquals(body("player" to "v", "requestNowPlaying" to true, "requestVolume" to true), nowPlaying("v").toPacket().body)
        // The builder clamps volume to the range 0 to 100.
        assertEquals(listOf(100, 0), listOf(volume("v", 150).volume, volume("v", -5).volume))
        // The parser does not clamp, so 150 is kept as sent.
        assertEquals(150, fromPacket(pk("kdeconnect.mpris.request", "setVolume" to 150))?.volume)
        assertNull(MediaAction.fromWire("pause"))
    }

    @Test fun `call states and requests, dial needs a number`() = with(Call) {
        // The empty fourth argument reads back as null.
        assertEquals(Call.State(CallEvent.MISSED, "+1", "Ann", null, false), state(event(CallEvent.MISSED, "+1", "Ann", "")))
        // ended is sent as a RINGING event with the last flag set.
        assertEquals(Call.State(CallEvent.RINGING, "+1", null, null, true), state(ended("+1")))
        // An event alone is not enough to form a state, and a request packet is never read as a
        // state.
        assertNull(state(pk("kdeconnect.telephony", "event" to "MISSED")) ?: state(answer()))
        // These packets are listed in the same order as Call.Action.entries, which the next
        // assertion relies on.
        val packets = listOf(answer(), decline(), hangUp(), mute(true), mute(false), dial("+1"))
        // Only DIAL carries a number through the round trip.
        assertEquals(Call.Action.entries.map { Call.Request(it, "+1".takeIf { _ -> it == Call.Action.DIAL }) }, packets.map { request(it) })
        // A blank dial number is rejected, and the capitalised action "Answer" is not recognised.
        assertNull(request(request(Call.Request(Call.Action.DIAL, "  "))) ?: request(pk("flyylink.call.request", "action" to "Answer")))
        // A non-dial action drops any number it is given, even a blank one.
        assertEquals(Call.Request(Call.Action.MUTE), request(request(Call.Request(Call.Action.MUTE, " "))))
    }

    @Test fun `call audio address, request and status`() = with(CallAudio) {
        // Dashes become colons and hex letters are upper-cased.
        assertEquals("AA:BB:CC:DD:EE:0F", normalizeAddress("aa-bb-cc-dd-ee-0f"))
        // A non-hex group, five groups, seven groups and null are all rejected.
        for (bad in listOf("AA:BB:CC:DD:EE:GG", "AA:BB:CC:DD:EE", "AA:BB:CC:DD:EE:FF:00", null)) assertNull(normalizeAddress(bad))
        // Bare hex digits are accepted, and the blank third argument is dropped.
        val req = request(CallAudio.Request(CallAudio.Action.PAIR, "aabbccddeeff", " "))
        assertEquals(CallAudio.Request(CallAudio.Action.PAIR, "AA:BB:CC:DD:EE:FF"), request(req))
        // A request with an invalid address does not parse back.
        assertNull(request(request(CallAudio.Request(CallAudio.Action.STATUS, "zz"))))
        val on = CallAudio.Status(true, true, false, true, "Buds")
        assertEquals(on, status(status(on)))
        // The non-boolean "yes" and the missing flags all read as false. The blank name reads as
        // absent.
        assertEquals(CallAudio.Status(false, false, false, false), status(pk("flyylink.callaudio", "paired" to "yes", "name" to " ")))
    }

    @Test fun `clipboard text and file rules`() = with(Clipboard) {
        // The connect packet, with its extra argument 1, carries the same content as a plain
        // packet.
        assertEquals(listOf("x", "x"), listOf(packet("x"), connectPacket("x", 1)).map { content(it) })
        // Empty text yields null, and a file packet without a payload size is rejected.
        assertNull(content(packet("")) ?: file(filePacket("a", "text/plain")))
        assertEquals(ClipboardFile("a", "text/plain"), file(filePacket("a", "text/plain").copy(payloadSize = 1)))
        // A missing mime type defaults to "application/octet-stream".
        assertEquals("application/octet-stream", file(pk("flyylink.clipboard.file", "name" to "a").copy(payloadSize = 1))?.mimeType)
    }

    @Test fun `battery low rule and round trip`() = with(BatteryStatus) {
        // Low means at or below 15 while not charging: 15 is low, 16 is not, and 10 while charging
        // is not.
        assertEquals(listOf(true, false, false), listOf(of(15, false), of(16, false), of(10, true)).map { it.isLow })
        assertEquals(BatteryStatus(10, false, true), fromPacket(BatteryStatus(10, false, true).toPacket()))
        // A thresholdEvent of 2 leaves the third field at its default.
        assertEquals(BatteryStatus(50, false), fromPacket(pk("kdeconnect.battery", "currentCharge" to 50, "thresholdEvent" to 2)))
        // currentCharge is required.
        assertNull(fromPacket(pk("kdeconnect.battery", "isCharging" to true)))
    }

    @Test fun `location bounds and defaults`() = with(PhoneLocation) {
        // The bounds -90 and 180 themselves are accepted.
        val edge = PhoneLocation(-90.0, 180.0, 5.5, 7)
        assertEquals(edge, fromPacket(edge.toPacket()))
        // A latitude past 90 or a longitude past -180 is rejected.
        assertNull(fromPacket(edge.copy(latitude = 90.5).toPacket()) ?: fromPacket(edge.copy(longitude = -180.1).toPacket()))
        // An integer longitude is accepted, and the missing accuracy and time default to 0.
        assertEquals(PhoneLocation(1.0, 2.0, 0.0, 0), fromPacket(pk("flyylink.location", "latitude" to 1.0, "longitude" to 2)))
        // A latitude sent as a string is rejected, not converted.
        assertNull(fromPacket(pk("flyylink.location", "latitude" to "1", "longitude" to 2)))
    }

    @Test fun `relay allowlist and phone name`() = with(Relay) {
        val inner = pk("kdeconnect.notification", "id" to "k")
        // The wrapped packet passes through serialize and parse, as it would on the wire.
        val wrapped = NetworkPacket.parse(wrap(inner, "p1", "Pixel").serialize())
        // The unwrapped inner packet takes the id of the outer packet.
        assertEquals(Relay.Message("p1", "Pixel", inner.copy(id = wrapped.id)), message(wrapped))
        // A blank phone name becomes "Phone".
        assertEquals("Phone", message(wrap(Call.answer(), "p1", ""))?.phoneName)
        // Types outside the allowed set, such as ping, are refused. An empty phone id is also
        // refused.
        assertNull(message(wrap(pk("kdeconnect.ping"), "p1", "Pixel")) ?: message(wrap(inner, "", "Pixel")))
        fun relay(type: Any) = pk("flyylink.relay", "phoneId" to "p", "packet" to body("type" to type)).copy(id = 3)
        // A non-string inner type is rejected.
        assertNull(message(relay(5)))
        // With no phoneName, the default "Phone" is used, and the inner packet gets the outer id 3
        // and an empty body.
        assertEquals(Relay.Message("p", "Phone", NetworkPacket("kdeconnect.telephony", id = 3)), message(relay("kdeconnect.telephony")))
    }
}
