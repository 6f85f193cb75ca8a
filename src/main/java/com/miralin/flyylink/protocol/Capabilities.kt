/*
 * Lists every packet type string this side advertises, mixing the kdeconnect and flyylink
 * namespaces in one flat set.
 */
package com.miralin.flyylink.protocol

object Capabilities {
    /**
     * Membership is an exact string match. Each type that CallAudio and Clipboard build or parse
     * is listed here, so a new packet type needs its own entry.
     */
    val all: Set<String> = setOf(
        "kdeconnect.ping",
        "kdeconnect.battery",
        "kdeconnect.battery.request",
        "kdeconnect.clipboard",
        "kdeconnect.clipboard.connect",
        "kdeconnect.notification",
        "kdeconnect.notification.request",
        "kdeconnect.notification.reply",
        "kdeconnect.notification.action",
        "kdeconnect.share.request",
        "kdeconnect.findmyphone.request",
        "kdeconnect.mpris",
        "kdeconnect.mpris.request",
        "kdeconnect.sms.messages",
        "kdeconnect.sms.request",
        "kdeconnect.sms.request_conversations",
        "kdeconnect.sms.request_conversation",
        "kdeconnect.telephony",
        "flyylink.call.request",
        "flyylink.clipboard.file",
        "flyylink.location.request",
        "flyylink.share.resume",
        "flyylink.photos.request",
        "flyylink.photos",
        "flyylink.photos.download",
        "flyylink.photos.file",
        "flyylink.screen.request",
        "flyylink.screen",
        "flyylink.screen.input",
        "flyylink.location",
        "flyylink.callaudio.request",
        "flyylink.callaudio",
        "flyylink.heartbeat",
        "flyylink.input",
        "flyylink.relay",
        "flyylink.flyydrop.request",
        "flyylink.flyydrop.response",
        "flyylink.flyydrop.cancel"
    )
}
