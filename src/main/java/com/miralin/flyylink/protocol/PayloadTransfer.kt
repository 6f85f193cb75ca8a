package com.miralin.flyylink.protocol

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * One-shot TLS-secured transfers for payloads that don't fit in a JSON
 * packet.
 *
 * A payload is served from the first free port in [ports], and the peer's
 * certificate must be the pinned certificate of the paired device.
 */
public class PayloadTransfer(
    certificate: DeviceCertificate,
    private val ports: IntRange = PAYLOAD_PORT_RANGE,
) {
    private val tls = TlsUpgrader(certificate)

    /**
     * Offers one payload stream on the first free port: prepares the server
     * socket synchronously, then accepts, pins, serves and closes on a
     * background thread. [onDone] receives the error, or null once the
     * stream copied completely. Returns the port to announce.
     */
    public fun offer(
        peerCertificate: X509Certificate,
        open: () -> InputStream,
        onDone: (error: Throwable?) -> Unit = {},
    ): Int {
        // The socket is bound before the thread starts, so the returned port is already listening
        // when the caller announces it.
        val server = bind()
        // If no peer connects within 60 seconds, accept throws and onDone receives that error.
        server.soTimeout = ACCEPT_TIMEOUT_MS
        thread(name = "flyylink-upload", isDaemon = true) {
            runCatching {
                // Only one connection is accepted; the listener closes right after.
                server.use { listener -> listener.accept() }.use { raw ->
                    secure(raw, asServer = true, peerCertificate)
                        .use { tlsSocket ->
                            open().use { it.copyTo(tlsSocket.outputStream, BUFFER_SIZE) }
                            // This pushes any remaining buffered bytes out before the TLS socket
                            // closes.
                            tlsSocket.outputStream.flush()
                        }
                }
            }.onSuccess { onDone(null) }.onFailure(onDone)
        }
        return server.localPort
    }

    /**
     * Connects to an offering side and copies the payload into [sink]. A
     * known [size] must be consumed exactly; an unknown size (-1) reads the
     * stream to its end.
     */
    public fun receive(
        address: InetAddress,
        port: Int,
        size: Long,
        peerCertificate: X509Certificate,
        sink: OutputStream,
    ) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = READ_TIMEOUT_MS
            secure(socket, asServer = false, peerCertificate).use { tlsSocket ->
                val received = copy(tlsSocket.inputStream, sink, if (size == -1L) Long.MAX_VALUE else size)
                // Only a short stream is an error. Bytes past a known size are never read.
                if (size != -1L && received < size) {
                    throw ProtocolException("payload ended after $received of $size bytes")
                }
            }
        }
    }

    // TLS handshake with the pinned-certificate gate, shared by both sides —
    // the certificate of the paired device is the only accepted peer.
    private fun secure(
        socket: Socket,
        asServer: Boolean,
        peerCertificate: X509Certificate,
    ): SSLSocket {
        // Buffer sizes are set on the raw socket before the TLS handshake.
        socket.sendBufferSize = SOCKET_BUFFER
        socket.receiveBufferSize = SOCKET_BUFFER
        val tlsSocket = tls.upgrade(socket, asServer)
        // Only the leaf certificate is checked, and it must match the pinned certificate byte for
        // byte in its encoded form.
        val presented = tlsSocket.session.peerCertificates.firstOrNull() as? X509Certificate
        if (presented == null || !presented.encoded.contentEquals(peerCertificate.encoded)) {
            // The socket is closed before throwing so that a rejected peer does not leak it.
            tlsSocket.close()
            throw ProtocolException("payload peer is not the paired device")
        }
        return tlsSocket
    }

    private fun copy(input: InputStream, sink: OutputStream, size: Long): Long {
        val buffer = ByteArray(BUFFER_SIZE)
        var total = 0L
        while (total < size) {
            // Each read is capped at the bytes still wanted, so nothing past size is consumed. For
            // example, a 300 KiB payload is read as 256 KiB and then 44 KiB.
            val read = input.read(buffer, 0, minOf(BUFFER_SIZE.toLong(), size - total).toInt())
            if (read < 0) break
            sink.write(buffer, 0, read)
            total += read
        }
        sink.flush()
        return total
    }

    private fun bind(): ServerSocket {
        for (port in ports) {
            try {
                return ServerSocket().apply {
                    // This must be set before bind so that a port left in TIME_WAIT by an earlier
                    // transfer can be reused.
                    reuseAddress = true
                    bind(InetSocketAddress(port))
                }
            } catch (e: SocketException) {
                // this port is taken; try the next one
            }
        }
        throw ProtocolException("no free payload port in $ports")
    }

    private companion object {
        /** Stream copy buffer — 256 KiB. */
        const val BUFFER_SIZE = 256 * 1024

        /** Socket send/receive buffer — 1 MiB. */
        const val SOCKET_BUFFER = 1024 * 1024

        const val CONNECT_TIMEOUT_MS = 10_000

        /** An offered payload that nobody collects fails after this. */
        const val ACCEPT_TIMEOUT_MS = 60_000

        /** Read timeout on the receiving side. */
        const val READ_TIMEOUT_MS = 30_000
    }
}
