package com.miralin.flyylink

import android.os.Looper
import androidx.core.content.FileProvider
import com.miralin.flyylink.protocol.Device
import com.miralin.flyylink.protocol.DeviceCertificate
import com.miralin.flyylink.protocol.DeviceIdentity
import com.miralin.flyylink.protocol.DeviceType
import com.miralin.flyylink.protocol.NetworkPacket
import com.miralin.flyylink.protocol.PayloadTransfer
import com.miralin.flyylink.protocol.TlsUpgrader
import com.miralin.flyylink.protocol.UDP_PORT
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Shared test fixture: the link service under Robolectric and a desktop peer on 127.0.0.1.
 * The peer stands in for a desktop client; it is built from the protocol classes only.
 *
 * waitFor(what, timeoutMs = 10_000) { condition }
 *   Polls every 20 ms (counted polls, so no clock Robolectric shadows can stall it), idling the
 *   main looper when called on it; throws AssertionError("timed out waiting for <what>").
 *
 * LinkHarness (object; call from the test thread; stop() in @After, always)
 *   start(): LinkService   sets LinkService.discoveryAddress = "127.0.0.1", then
 *                          Robolectric.buildService(LinkService).create().startCommand(0, 0);
 *                          waits for the listening port. A service still running is stopped first.
 *   grant(vararg permissions)   grants them, then starts the service again, as the setup cards do.
 *   stop()                 destroys it (onDestroy: sockets closed, DeviceStore.clear()).
 *   port: Int              the service's listening TCP port (LinkService.port).
 *   phoneId: String        this device's id (DeviceStore.identity).
 *
 * TestPeer(name = "Test Mac", type = DeviceType.DESKTOP, id = new id,
 *          certificate = DeviceCertificate.generate(id))          : Closeable
 *   identity: DeviceIdentity    what it announces (capabilities Capabilities.all; tcpPort set by
 *                               announce()).
 *   dial(port = LinkHarness.port, identityPacket = identity.toPacket()): TestPeer
 *       connects to 127.0.0.1:port, sends its announcement line, TLS as client, sends
 *       identityPacket, reads the phone's identity. Returns once the peer's side is done; the
 *       phone may still refuse it (then awaitClosed()).
 *   announce(): TestPeer   listens on a free 127.0.0.1 port, announces itself by UDP to
 *       127.0.0.1:UDP_PORT and waits for the phone to dial back; TLS as server, identities.
 *   phoneIdentity, phoneCertificate   what the phone presented.
 *   device(): Device       the phone side's Device for this peer (waits for DeviceStore.find(id)).
 *   send(packet); sendWithPayload(packet, bytes, onDone = {}) (served to the phone's certificate).
 *   await(type, timeoutMs = 10_000) { predicate }: NetworkPacket   the earliest received packet of
 *       that type (matching predicate) not awaited before; earlier non-matching ones stay queued.
 *   received(): List<NetworkPacket>   what is queued now. Heartbeat pings are answered, not queued.
 *   receivePayload(packet): ByteArray   downloads the phone's payload for that packet.
 *   requestPair()          sends a pair request (the phone's DeviceStore.pairRequest appears).
 *   acceptPair()           answers the phone's request (Device.requestPair) with yes.
 *   pair(): TestPeer       requestPair, accepts on the phone (device().accept()), awaits PAIRED.
 *   isOpen; awaitClosed(timeoutMs = 10_000); close().
 *   TestPeer.paired(name = "Test Mac"): TestPeer    a new peer, dialled and paired.
 */

/** Polls [condition] until it holds; see the file's head. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    repeat((timeoutMs / 20).toInt()) {
        if (condition()) return
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    if (!condition()) throw AssertionError("timed out waiting for $what")
}

/** Starts and stops [LinkService] under Robolectric; see the file's head. */
object LinkHarness {
    private var controller: ServiceController<LinkService>? = null

    val port: Int get() = LinkService.port.value ?: error("LinkService is not listening")

    val phoneId: String get() = DeviceStore.identity(RuntimeEnvironment.getApplication()).deviceId

    fun start(): LinkService {
        stop()
        // FileProvider keeps its roots per authority for the life of the process, but every
        // Robolectric test has a data folder of its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        LinkService.discoveryAddress = "127.0.0.1"
        val started = Robolectric.buildService(LinkService::class.java).create().startCommand(0, 0)
        controller = started
        waitFor("LinkService to listen") { LinkService.port.value != null }
        return started.get()
    }

    fun grant(vararg permissions: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        controller!!.startCommand(0, 2)
    }

    fun stop() {
        controller?.destroy()
        controller = null
    }
}

/** A desktop peer on 127.0.0.1; see the file's head. */
class TestPeer(
    val name: String = "Test Mac",
    val type: DeviceType = DeviceType.DESKTOP,
    val id: String = DeviceIdentity.newDeviceId(),
    val certificate: DeviceCertificate = DeviceCertificate.generate(id),
) : Closeable {
    var identity = DeviceIdentity(id, name, type)
        private set
    lateinit var phoneIdentity: DeviceIdentity
        private set
    lateinit var phoneCertificate: X509Certificate
        private set

    @Volatile var isOpen = false
        private set

    private var socket: SSLSocket? = null
    private val received = mutableListOf<NetworkPacket>()
    private val payloads by lazy { PayloadTransfer(certificate) }

    fun dial(port: Int = LinkHarness.port, identityPacket: NetworkPacket = identity.toPacket()): TestPeer {
        val raw = Socket(InetAddress.getLoopbackAddress(), port)
        raw.getOutputStream().write(identity.announcement().serialize().toByteArray())
        return secure(raw, asServer = false, identityPacket)
    }

    fun announce(): TestPeer = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
        listener.soTimeout = TIMEOUT_MS
        identity = identity.copy(tcpPort = listener.localPort)
        val bytes = identity.announcement().serialize().toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, InetAddress.getLoopbackAddress(), UDP_PORT)) }
        val raw = listener.accept().apply { soTimeout = TIMEOUT_MS }
        // The phone's plain announcement, read byte by byte up to its newline: TLS follows at once.
        while (raw.getInputStream().read().let { it >= 0 && it != '\n'.code }) Unit
        secure(raw, asServer = true, identity.toPacket())
    }

    private fun secure(raw: Socket, asServer: Boolean, identityPacket: NetworkPacket): TestPeer {
        raw.soTimeout = TIMEOUT_MS
        val secure = TlsUpgrader(certificate).upgrade(raw, asServer)
        socket = secure
        secure.outputStream.write(identityPacket.serialize().toByteArray())
        val reader = BufferedReader(InputStreamReader(secure.inputStream))
        phoneIdentity = DeviceIdentity.fromPacket(NetworkPacket.parse(reader.readLine() ?: throw EOFException("no identity")))
        phoneCertificate = secure.session.peerCertificates.first() as X509Certificate
        secure.soTimeout = 0
        isOpen = true
        thread(isDaemon = true, name = "test-peer-$name") {
            runCatching {
                while (true) {
                    val line = reader.readLine() ?: break
                    val packet = runCatching { NetworkPacket.parse(line) }.getOrNull() ?: continue
                    if (packet.type != "flyylink.heartbeat") synchronized(received) { received += packet }
                    else if (packet.bool("pong") != true) send(NetworkPacket("flyylink.heartbeat", NetworkPacket.body("pong" to true)))
                }
            }
            isOpen = false
        }
        return this
    }

    fun device(): Device {
        var device: Device? = null
        waitFor("$name on the phone") { DeviceStore.find(id).also { device = it } != null }
        return device!!
    }

    fun send(packet: NetworkPacket) = synchronized(this) {
        val out = (socket ?: error("$name is not connected")).outputStream
        out.write(packet.serialize().toByteArray())
        out.flush()
    }

    fun sendWithPayload(packet: NetworkPacket, bytes: ByteArray, onDone: (Throwable?) -> Unit = {}) {
        val port = payloads.offer(phoneCertificate, { bytes.inputStream() }, onDone)
        send(packet.copy(payloadSize = bytes.size.toLong(), payloadTransferInfo = NetworkPacket.body("port" to port)))
    }

    fun await(type: String, timeoutMs: Long = 10_000, predicate: (NetworkPacket) -> Boolean = { true }): NetworkPacket {
        var found: NetworkPacket? = null
        waitFor("$type at $name", timeoutMs) {
            synchronized(received) {
                val index = received.indexOfFirst { it.type == type && predicate(it) }
                if (index >= 0) found = received.removeAt(index)
            }
            found != null
        }
        return found!!
    }

    fun received(): List<NetworkPacket> = synchronized(received) { received.toList() }

    fun receivePayload(packet: NetworkPacket): ByteArray {
        val sink = ByteArrayOutputStream()
        val port = packet.payloadPort ?: error("packet has no payload port")
        payloads.receive(InetAddress.getLoopbackAddress(), port, packet.payloadSize ?: -1, phoneCertificate, sink)
        return sink.toByteArray()
    }

    fun requestPair() = send(pairPacket(true, System.currentTimeMillis() / 1000))

    fun acceptPair() = send(pairPacket(true, null))

    fun pair(): TestPeer {
        requestPair()
        waitFor("pair request from $name") { DeviceStore.pairRequest.value?.id == id }
        device().accept()
        await("kdeconnect.pair") { it.bool("pair") == true }
        waitFor("$name paired") { DeviceStore.find(id)?.isPaired == true }
        return this
    }

    fun awaitClosed(timeoutMs: Long = 10_000) = waitFor("$name closed", timeoutMs) { !isOpen }

    override fun close() {
        runCatching { socket?.close() }
        isOpen = false
    }

    companion object {
        private const val TIMEOUT_MS = 10_000

        fun paired(name: String = "Test Mac"): TestPeer = TestPeer(name).dial().pair()

        private fun pairPacket(pair: Boolean, timestamp: Long?) =
            NetworkPacket("kdeconnect.pair", NetworkPacket.body("pair" to pair, "timestamp" to timestamp))
    }
}
