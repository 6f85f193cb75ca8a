/*
 * The desktop stand-in: a small command-line stand-in for the desktop client, which can't be had
 * here, so that the phone app (run by PhoneHost, see the README) can be tried from a terminal.
 * Built from the protocol package only. It dials the phone (or announces itself by UDP to
 * 127.0.0.1 and waits for the phone to dial back), runs the handshake, then sends, for each typed
 * command, the packet that the protocol's builder makes. It prints every packet the phone sends
 * (heartbeats aside), saves every payload under the folder it names at start, counts screen frames
 * through ScreenFrame.Reader, serves the files it offers (the rest of one when the phone asks to
 * resume it), and asks for the album art a player names, as a desktop would. To try resuming, it
 * can break the next payload on purpose and connect again as the same desktop. Nothing it prints
 * is made up: it all comes from the phone.
 */
package com.miralin.flyylink.desktop

import com.miralin.flyylink.protocol.BatteryStatus
import com.miralin.flyylink.protocol.Call
import com.miralin.flyylink.protocol.CallAudio
import com.miralin.flyylink.protocol.Clipboard
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.DeviceCertificate
import com.miralin.flyylink.protocol.DeviceIdentity
import com.miralin.flyylink.protocol.DeviceLink
import com.miralin.flyylink.protocol.DeviceType
import com.miralin.flyylink.protocol.FindMyPhone
import com.miralin.flyylink.protocol.FlyyDrop
import com.miralin.flyylink.protocol.InMemoryTrustStore
import com.miralin.flyylink.protocol.MediaAction
import com.miralin.flyylink.protocol.MediaPlayer
import com.miralin.flyylink.protocol.MediaRequest
import com.miralin.flyylink.protocol.Nearby
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.NotificationRequests
import com.miralin.flyylink.protocol.PacketType
import com.miralin.flyylink.protocol.PairState
import com.miralin.flyylink.protocol.PhoneLocation
import com.miralin.flyylink.protocol.PhoneNotification
import com.miralin.flyylink.protocol.Photos
import com.miralin.flyylink.protocol.Screen
import com.miralin.flyylink.protocol.ScreenFrame
import com.miralin.flyylink.protocol.ScreenInput
import com.miralin.flyylink.protocol.Share
import com.miralin.flyylink.protocol.Sms
import com.miralin.flyylink.protocol.TCP_PORT_RANGE
import com.miralin.flyylink.protocol.TlsUpgrader
import com.miralin.flyylink.protocol.UDP_PORT
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object DesktopStub {
    private val usage = """
        |usage: DesktopStub [host:port | port] [--announce] [--name NAME] [--dir FOLDER]
        |  dials 127.0.0.1:${TCP_PORT_RANGE.first} by default; --announce waits for the phone to dial back instead
        |commands:
        |  pair | unpair | accept-pair                   (accept-pair: say yes to the phone's pair request)
        |  battery | find | location
        |  clip <text> | clip-file <path>
        |  share-text <text> | share-link <url> | share-file <path>
        |  cut <bytes>                                   (the next payload, either way, stops after that many bytes)
        |  reconnect                                     (the link drops; connects again as the same desktop)
        |  resume                                        (asks the phone for the rest of its last broken share)
        |  notifications | dismiss [@id] | reply [@id] <text> | action [@id] [label]
        |                                                (no @id: the last notification seen that fits)
        |  media-list | media <player> <action> | seek <player> <ms> | volume <player> <0-100>
        |                                                (actions: ${MediaAction.entries.joinToString { it.wire }})
        |  sms-threads | sms-thread <id> | sms-send <number> <text>
        |  call <${Call.Action.entries.joinToString("|") { it.wire }}> [number] | callaudio <status|pair> <address>
        |  photos [before] | photo <id> [preview]
        |  screen-start [audio] | screen-stop | tap <x> <y> (fractions 0..1) | key <name> | text <text>
        |  drop <path|text>                              (a FlyyDrop offer; needs no pairing)
        |  nearby [hotspot] | nearby-answer <hex>        (the beacon's request; its answer, opened)
        |  accept [id] | decline [id]                    (the phone's FlyyDrop offer; no id: the last one)
        |  help
    """.trimMargin()

    @Volatile private lateinit var device: Device
    private lateinit var folder: File
    private lateinit var certificate: DeviceCertificate
    private lateinit var me: DeviceIdentity
    private var target = "127.0.0.1:${TCP_PORT_RANGE.first}"
    private var announce = false

    /** Kept across reconnects: the phone is still trusted, so the link comes back paired. */
    private val trust = InMemoryTrustStore()

    /** The stand-in takes offers from anyone; the user answers each with accept or decline. */
    private val drop = FlyyDrop().apply { receiving = FlyyDrop.Receiving.EVERYONE }

    /** Notifications the phone has shown, by id, the latest last. */
    private val notes = LinkedHashMap<String, PhoneNotification>()
    @Volatile private var lastOffer: String? = null

    /** The files of our own FlyyDrop offers, sent once the phone accepts. */
    private val offered = ConcurrentHashMap<String, List<File>>()
    private val artAsked = ConcurrentHashMap.newKeySet<String>()

    /** The files of our own share offers, by transfer id, for the phone's resume requests. */
    private val shared = ConcurrentHashMap<String, File>()

    /** Bytes after which the next payload, either way, breaks (cut); null: it runs whole. */
    private var cut: Long? = null

    /** The transfer id of the last share from the phone that broke, and the part kept of it. */
    @Volatile private var broken: Pair<String, File>? = null

    @JvmStatic
    fun main(args: Array<String>) {
        var name = "Desktop stand-in"
        var dir: String? = null
        val rest = args.iterator()
        while (rest.hasNext()) when (val arg = rest.next()) {
            "--announce" -> announce = true
            "--name" -> name = rest.next()
            "--dir" -> dir = rest.next()
            "-h", "--help" -> return println(usage)
            else -> target = if (':' in arg) arg else "127.0.0.1:$arg"
        }
        folder = (dir?.let(::File) ?: Files.createTempDirectory("flyylink-desktop").toFile()).apply { mkdirs() }
        val id = DeviceIdentity.newDeviceId()
        certificate = DeviceCertificate.generate(id)
        me = DeviceIdentity(id, DeviceIdentity.sanitizeName(name), DeviceType.DESKTOP)
        println("${me.deviceName} ($id); payloads go to $folder")
        connect()
        thread(isDaemon = true) {
            while (true) {
                Thread.sleep(5_000)
                runCatching { device.tick() }
                drop.expire().forEach { println("** offer ${it.id} lapsed") }
            }
        }
        generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty).forEach { line ->
            runCatching { command(line) }.onFailure { println("!! ${it.message ?: it}") }
        }
        device.link.close()
        exitProcess(0)
    }

    /** Dials the phone, or announces and waits for it to dial back, then runs the handshake as [me]. */
    private fun connect() {
        // Only a stand-in that waits to be dialled listens, and only on 127.0.0.1.
        val server = if (!announce) null else TCP_PORT_RANGE.firstNotNullOf { port ->
            runCatching { ServerSocket(port, 1, InetAddress.getLoopbackAddress()) }.getOrNull()
        }
        val me = me.copy(tcpPort = server?.localPort)
        val raw = if (server == null) {
            println("dialling $target")
            Socket().apply { connect(InetSocketAddress(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()), 10_000) }
                .also { it.getOutputStream().write(me.announcement().serialize().toByteArray()) }
        } else {
            println("announcing to 127.0.0.1:$UDP_PORT, waiting on port ${server.localPort}")
            val announcer = thread(isDaemon = true) { announce(me) }
            server.use { it.accept() }.also {
                announcer.interrupt()
                received(NetworkPacket.parse(plainLine(it.getInputStream())))
            }
        }
        // The dialler is the TLS client; both then send their full identity.
        val tls = TlsUpgrader(certificate).upgrade(raw, asServer = server != null)
        tls.outputStream.write(me.toPacket().serialize().toByteArray())
        tls.outputStream.flush()
        // Every line the link reads passes here first, so every packet is printed and handled,
        // whatever the pairing gate of Device then does with it.
        val reader = object : BufferedReader(InputStreamReader(tls.inputStream, Charsets.UTF_8)) {
            override fun readLine(): String? = super.readLine()?.also { line ->
                runCatching { received(NetworkPacket.parse(line)) }.onFailure { println("!! $it") }
            }
        }
        val phone = DeviceIdentity.fromPacket(NetworkPacket.parse(reader.readLine() ?: error("the phone hung up")))
        val phoneCertificate = tls.session.peerCertificates.first() as X509Certificate
        check(DeviceCertificate.commonName(phoneCertificate) == phone.deviceId) { "certificate is not the phone's" }
        device = Device(
            DeviceLink(phone, phoneCertificate, raw.inetAddress, tls, reader, isOutgoing = server == null),
            certificate, trust, guests = drop,
        )
        device.listener = object : Device.Listener {
            override fun onPairRequest(device: Device, code: String) =
                println("** ${device.name} asks to pair, code $code: type accept-pair")

            override fun onPairStateChanged(device: Device, state: PairState) = println("** pairing: $state")

            override fun onDisconnected(device: Device) {
                println("** disconnected: ${device.link.closeReason}")
                exitProcess(0)
            }
        }
        device.start()
        println("connected to ${phone.deviceName} (${phone.deviceId}); type help for the commands")
    }

    private fun announce(me: DeviceIdentity) = DatagramSocket().use { udp ->
        val bytes = me.announcement().serialize().toByteArray()
        // Repeated until the phone dials, in case it is not listening yet.
        runCatching {
            while (true) {
                udp.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), UDP_PORT))
                Thread.sleep(3_000)
            }
        }
    }

    /** The dialler's plain announcement, read byte by byte so that no TLS byte is taken with it. */
    private fun plainLine(input: InputStream): String =
        generateSequence { input.read().takeIf { it >= 0 && it != '\n'.code } }
            .map { it.toByte() }.toList().toByteArray().toString(Charsets.UTF_8)

    @OptIn(ExperimentalStdlibApi::class)
    private fun command(line: String) {
        val arg = line.substringAfter(' ', "").trim()
        val args = arg.split(' ').filter(String::isNotEmpty)
        // Player names may hold spaces, so the number or action is the last word.
        val player = arg.substringBeforeLast(' ')
        val last = arg.substringAfterLast(' ')
        when (line.substringBefore(' ')) {
            "pair" -> device.requestPair().also { println("** code ${device.verificationCode}, ${device.pairState}") }
            "unpair" -> device.unpair()
            "accept-pair" -> device.accept()
            "battery" -> send(BatteryStatus.request())
            "find" -> send(FindMyPhone.request())
            "location" -> send(PhoneLocation.request())
            "clip" -> send(Clipboard.packet(arg))
            "clip-file" -> file(arg).let {
                offer(Clipboard.filePacket(it.name, Files.probeContentType(it.toPath()) ?: "application/octet-stream"), it)
            }
            "share-text" -> send(Share.text(arg))
            "share-link" -> send(Share.link(arg))
            "share-file" -> file(arg).let { file ->
                val id = UUID.randomUUID().toString().also { shared[it] = file }
                offer(Share.file(file.name, file.length(), file.lastModified(), transferId = id), file)
            }
            "cut" -> args[0].toLong().let { synchronized(this) { cut = it }; println("** the next payload stops after $it bytes") }
            "reconnect" -> device.let { old ->
                // This end is ours, not the phone's: the stand-in goes on.
                old.listener = null
                old.link.close("reconnecting")
                println("** disconnected: reconnecting")
                connect()
            }
            "resume" -> broken?.let { (id, part) -> send(Share.resume(id, part.length())) } ?: error("no broken share from the phone")
            "notifications" -> send(NotificationRequests.requestAll())
            "dismiss" -> send(NotificationRequests.dismiss(note(arg) { true }.first.id))
            "reply" -> note(arg) { it.replyId != null }.let { (note, text) ->
                send(NotificationRequests.reply(note.replyId ?: error("${note.id} takes no reply"), text))
            }
            "action" -> note(arg) { it.actions.isNotEmpty() }.let { (note, label) ->
                send(NotificationRequests.action(note.id, label.ifEmpty { note.actions.firstOrNull() ?: error("${note.id} has no actions") }))
            }
            "media-list" -> send(MediaRequest.playerList().toPacket())
            "media" -> send(MediaRequest.action(player, MediaAction.entries.firstOrNull { it.wire.equals(last, true) } ?: error("no action $last")).toPacket())
            "seek" -> send(MediaRequest.seek(player, last.toLong()).toPacket())
            "volume" -> send(MediaRequest.volume(player, last.toInt()).toPacket())
            "sms-threads" -> send(Sms.requestConversations())
            "sms-thread" -> send(Sms.requestConversation(args[0].toLong()))
            "sms-send" -> send(Sms.send(listOf(args[0]), arg.substringAfter(' ')))
            "call" -> send(Call.request(Call.Request(Call.Action.fromWire(args[0]) ?: error("no action ${args[0]}"), args.getOrNull(1))))
            "callaudio" -> send(CallAudio.request(CallAudio.Request(CallAudio.Action.fromWire(args[0]) ?: error("no action ${args[0]}"), args[1])))
            "photos" -> send(Photos.request(args.firstOrNull()?.toLong()))
            "photo" -> send(Photos.download(args[0].toLong(), args.getOrNull(1) == "preview"))
            "screen-start" -> send(Screen.start(audio = args.firstOrNull() == "audio"))
            "screen-stop" -> send(Screen.stop())
            "tap" -> send(ScreenInput.Tap(args[0].toDouble(), args[1].toDouble()).toPacket())
            "key" -> send(ScreenInput.Key(arg.takeIf { it in ScreenInput.keys } ?: error("keys: ${ScreenInput.keys}")).toPacket())
            "text" -> send(ScreenInput.Text(arg).toPacket())
            "drop" -> {
                val file = File(arg).takeIf { it.isFile }
                val ask = drop.request(device.id, listOfNotNull(file?.let { FlyyDrop.Item(it.name, it.length()) }), arg.takeIf { file == null })
                file?.let { offered[ask.string("id")!!] = listOf(it) }
                send(ask)
            }
            "nearby" -> println(Nearby.Request(certificate.deviceId!!, if (arg == "hotspot") Nearby.Want.HOTSPOT else Nearby.Want.CONNECT).toBytes().toHexString())
            "nearby-answer" -> Nearby.open(arg.hexToByteArray(), certificate.privateKey).let { answer ->
                println(answer?.let { "** phone ${it.deviceId} at ${it.addresses.joinToString().ifEmpty { "no address" }}, port ${it.port}" } ?: "!! not an answer for us")
            }
            "accept" -> send(drop.accept(arg.ifEmpty { lastOffer.orEmpty() }) ?: error("no offer waiting"))
            "decline" -> send(drop.decline(arg.ifEmpty { lastOffer.orEmpty() }) ?: error("no offer waiting"))
            "help" -> println(usage)
            else -> println("?? unknown command; type help")
        }
    }

    /** The notification a leading `@id` names, else the last one seen that [fits]; with the rest of [arg]. */
    private fun note(arg: String, fits: (PhoneNotification) -> Boolean): Pair<PhoneNotification, String> = synchronized(notes) {
        if (arg.startsWith("@")) {
            val id = arg.substringBefore(' ').drop(1)
            (notes[id] ?: error("no notification $id")) to arg.substringAfter(' ', "").trim()
        } else {
            (notes.values.lastOrNull(fits) ?: error("no such notification seen yet")) to arg
        }
    }

    private fun file(path: String) = File(path).takeIf { it.isFile } ?: error("no file $path")

    private fun send(packet: NetworkPacket) =
        if (device.send(packet)) println("-> ${packet.type} ${brief(packet.body)}") else held()

    /** Offers [file] from byte [from] on as the payload of [packet], served until the phone has read it. */
    private fun offer(packet: NetworkPacket, file: File, from: Long = 0) {
        val cut = nextCut()
        val size = file.length() - from
        // A cut payload still announces its whole size: the phone finds it short, as after a network failure.
        val open = {
            file.inputStream().apply { skipNBytes(from) }
                .let { if (cut == null) it else it.use { input -> input.readNBytes(cut.toInt()) }.inputStream() }
        }
        val sent = device.sendWithPayload(packet, size, open) { error ->
            println(if (error != null) "!! ${file.name} not sent: $error" else if (cut != null) "** ${file.name} cut after $cut bytes" else "** ${file.name} sent")
        }
        if (sent) println("-> ${packet.type} ${brief(packet.body)} [payload $size bytes]") else held()
    }

    private fun nextCut(): Long? = synchronized(this) { cut.also { cut = null } }

    private fun held() = println("!! held back: not paired (pair, or accept-pair)")

    private fun received(packet: NetworkPacket) {
        if (packet.type == PacketType.HEARTBEAT) return
        val payload = packet.payloadSize?.let { if (it < 0) " [payload stream]" else " [payload $it bytes]" } ?: ""
        println("<- ${packet.type} ${brief(packet.body)}$payload")
        when (packet.type) {
            PacketType.NOTIFICATION -> synchronized(notes) {
                PhoneNotification.fromPacket(packet)?.let { notes.remove(it.id); notes[it.id] = it }
                PhoneNotification.cancelledId(packet)?.let(notes::remove)
            }
            PacketType.MPRIS -> MediaPlayer.fromPacket(packet)?.let { player ->
                player.albumArtUrl?.takeIf(artAsked::add)?.let { send(MediaRequest.albumArt(player.name, it).toPacket()) }
            }
            PacketType.FLYYDROP_REQUEST -> when (val incoming = drop.onRequest(device.id, packet, device.isPaired)) {
                is FlyyDrop.Incoming.Ask -> incoming.offer.let { offer ->
                    lastOffer = offer.id
                    val what = offer.items.map { "${it.name} (${it.size} bytes)" } + listOfNotNull(offer.text)
                    println("** ${device.name} offers ${what.joinToString()}: accept or decline (offer ${offer.id})")
                }
                is FlyyDrop.Incoming.Reply -> send(incoming.packet)
                null -> Unit
            }
            PacketType.FLYYDROP_RESPONSE -> drop.onResponse(device.id, packet)?.let { answer ->
                println("** offer ${answer.offer.id} ${if (answer.accepted) "accepted" else "refused: ${answer.reason}"}")
                if (answer.accepted) {
                    answer.offer.text?.let { send(FlyyDrop.text(answer.offer.id, it)) }
                    offered.remove(answer.offer.id).orEmpty().forEach {
                        offer(FlyyDrop.file(answer.offer.id, FlyyDrop.Item(it.name, it.length())), it)
                    }
                }
            }
            PacketType.FLYYDROP_CANCEL -> drop.onCancel(device.id, packet)?.let { println("** offer ${it.id} withdrawn") }
            // The phone asks for the rest of a share of ours that broke, as it does once paired again.
            PacketType.SHARE_RESUME -> Share.resumeRequest(packet)?.let { (id, offset) ->
                shared[id]?.let { offer(Share.file(it.name, it.length(), it.lastModified(), id, offset), it, offset) }
            }
        }
        if (packet.payloadSize != null && packet.payloadPort != null) thread(isDaemon = true) { save(packet) }
    }

    /** Downloads the payload of [packet] into the folder, named after what it is. */
    private fun save(packet: NetworkPacket) {
        val share = Share.fromPacket(packet) as? Share.File
        val name = when (packet.type) {
            PacketType.SHARE_REQUEST -> share?.name
            PacketType.CLIPBOARD_FILE -> Clipboard.file(packet)?.name
            PacketType.NOTIFICATION -> "icon-${packet.string("payloadHash") ?: packet.string("id")}.png"
            PacketType.MPRIS -> "albumart-${packet.string("player")}.jpg"
            PacketType.PHOTOS_FILE -> Photos.file(packet)?.name
            PacketType.SCREEN -> "screen-${packet.id}.stream"
            else -> null
        } ?: "${packet.type}-${packet.id}"
        val safe = Share.File(name, 0).safeName
        // The rest of a broken share (after resume) goes on at the end of the part kept.
        val kept = broken?.takeIf { it.first == share?.transferId }?.second
        val file = kept ?: generateSequence(0) { it + 1 }.map { File(folder, if (it == 0) safe else "$it-$safe") }.first { !it.exists() }
        val cut = nextCut()
        runCatching {
            FileOutputStream(file, kept != null).let { if (packet.type == PacketType.SCREEN) Frames(it) else it }
                .let { if (cut == null) it else Cut(it, cut) }
                .use { device.receivePayload(packet, it) }
        }.onSuccess { println("** saved $file (${file.length()} bytes)"); if (kept != null) broken = null }
            .onFailure {
                println("!! payload of ${packet.type} ended: $it (kept ${file.length()} bytes in $file)")
                share?.transferId?.let { id -> broken = id to file }
            }
    }

    /** Lets [left] bytes through, then fails, as when the network goes mid-transfer. */
    private class Cut(out: OutputStream, private var left: Long) : FilterOutputStream(out) {
        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, minOf(len.toLong(), left).toInt())
            left -= len
            if (left < 0) throw IOException("cut by the stand-in")
        }
    }

    /** Counts the screen stream's frames as they pass to the file, and reports every hundredth. */
    private class Frames(out: OutputStream) : FilterOutputStream(out) {
        private val reader = ScreenFrame.Reader()
        private var frames = 0
        private var keys = 0
        private var audio = 0

        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            reader.feed(b, off, len).forEach { frame ->
                frames++
                if (frame.isKey) keys++
                if (frame.isAudio) audio++
                if (frames == 1 || frames % 100 == 0) report()
            }
        }

        override fun close() {
            report()
            super.close()
        }

        private fun report() = println("** screen: $frames frames ($keys key, $audio audio)")
    }

    /** The body with long strings (thumbnails) and lists (capabilities) cut short for the terminal. */
    private fun brief(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { brief(it.value) })
        is JsonArray ->
            if (element.size > 8 && element.all { it is JsonPrimitive }) JsonPrimitive("<${element.size} items>")
            else JsonArray(element.map(::brief))
        is JsonPrimitive ->
            if (element.isString && element.content.length > 200) JsonPrimitive("${element.content.take(40)}… (${element.content.length} chars)")
            else element
    }
}
