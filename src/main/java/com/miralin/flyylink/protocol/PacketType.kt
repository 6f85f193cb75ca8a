package com.miralin.flyylink.protocol

/** KDE Connect packet type identifiers. */
object PacketType {
    /**
     * Types are compared by exact string equality, as in NotificationAction.fromPacket, so these
     * values must match the peer's.
     */
    const val PAIR = "kdeconnect.pair"

    const val IDENTITY = "kdeconnect.identity"
    const val PING = "kdeconnect.ping"
    const val BATTERY = "kdeconnect.battery"
    /**
     * Asks the peer to send a BATTERY packet with its current status.
     */
    const val BATTERY_REQUEST = "kdeconnect.battery.request"
    const val FIND_MY_PHONE = "kdeconnect.findmyphone.request"
    const val SHARE_REQUEST = "kdeconnect.share.request"
    const val CLIPBOARD = "kdeconnect.clipboard"
    const val CLIPBOARD_CONNECT = "kdeconnect.clipboard.connect"

    const val MPRIS = "kdeconnect.mpris"
    /**
     * MPRIS carries media-player state, and MPRIS_REQUEST asks the peer for it.
     */
    const val MPRIS_REQUEST = "kdeconnect.mpris.request"

    const val NOTIFICATION = "kdeconnect.notification"
    const val NOTIFICATION_REQUEST = "kdeconnect.notification.request"
    const val NOTIFICATION_REPLY = "kdeconnect.notification.reply"
    /**
     * Sent by NotificationRequests.action and read by NotificationAction.fromPacket, both using
     * the body keys key and action.
     */
    const val NOTIFICATION_ACTION = "kdeconnect.notification.action"

    // SMS messaging and call-state packets.
    const val SMS_REQUEST = "kdeconnect.sms.request"
    /**
     * The plural form lists conversations, while the singular form asks for one conversation's
     * messages.
     */
    const val SMS_REQUEST_CONVERSATIONS = "kdeconnect.sms.request_conversations"
    const val SMS_REQUEST_CONVERSATION = "kdeconnect.sms.request_conversation"
    const val SMS_MESSAGES = "kdeconnect.sms.messages"
    const val TELEPHONY = "kdeconnect.telephony"

    /** FlyyLink: client claims the just-opened Channel (reverse payload) for audio. */
    const val CALL_AUDIO_REQUEST = "flyylink.callaudio.request"

    /** FlyyLink: request the phone dial a number on the client's behalf. */
    const val CALL_REQUEST = "flyylink.call.request"

    /** FlyyLink: client claims the just-opened Channel (reverse payload) for photos. */
    const val PHOTOS_REQUEST = "flyylink.photos.request"

    /** FlyyLink: phone->client notification that a photo is ready to stream. */
    const val PHOTOS_FILE = "flyylink.photos.file"

    /** FlyyLink: client->phone request to download a specific date range. */
    const val PHOTOS_DOWNLOAD = "flyylink.photos.download"

    /** FlyyLink: file/media from another paired device, relayed through this phone. */
    const val RELAY = "flyylink.relay"

    /** FlyyLink: client claims the just-opened Channel (reverse payload) for screen frames. */
    const val SCREEN_REQUEST = "flyylink.screen.request"

    /** FlyyLink: a JPEG frame streamed on the dedicated screen Channel. */
    const val SCREEN = "flyylink.screen"

    /** FlyyLink: client->phone tap/scroll/long-press sent over the screen channel TCP. */
    const val SCREEN_INPUT = "flyylink.screen.input"

    /** FlyyLink: periodic liveness ping to keep the Channel alive during foreground silence. */
    const val HEARTBEAT = "flyylink.heartbeat"

    /** FlyyLink: GPS fix from Android receiver. */
    const val LOCATION = "flyylink.location"

    /** FlyyLink: phone->client request for a one-shot location fix. */
    const val LOCATION_REQUEST = "flyylink.location.request"

    /** FlyyLink: input-sharing event (key/mouse). */
    const val INPUT = "flyylink.input"

    /** FlyyLink: phone->client clipboard file available on a reverse payload. */
    const val CLIPBOARD_FILE = "flyylink.clipboard.file"

    /** FlyyLink: FlyyDrop file offer (client->phone request, phone->client response). */
    const val FLYYDROP_REQUEST = "flyylink.flyydrop.request"

    /** FlyyLink: FlyyDrop response accept/reject with the sender-chosen port. */
    const val FLYYDROP_RESPONSE = "flyylink.flyydrop.response"

    /** FlyyLink: cancels a FlyyDrop transfer. */
    const val FLYYDROP_CANCEL = "flyylink.flyydrop.cancel"

    /** FlyyLink: receiver->sender request to resume an interrupted transfer from N bytes. */
    const val SHARE_RESUME = "flyylink.share.resume"
}
