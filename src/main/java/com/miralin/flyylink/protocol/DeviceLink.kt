package com.miralin.flyylink.protocol

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStreamReader
import java.net.InetAddress
import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * One live, TLS-encrypted connection to a peer, in either direction.
 *
 * @param isOutgoing whether this device initiated the connection.
 */
class DeviceLink(
    val identity: DeviceIdentity,
    val certificate: X509Certificate,
    val address: InetAddress,
    private val socket: SSLSocket,
    private val reader: BufferedReader = BufferedReader(
        InputStreamReader(socket.inputStream, StandardCharsets.UTF_8),
    ),
    val isOutgoing: Boolean = false,
    val openedAt: Long = System.currentTimeMillis(),
) : Closeable {
    var onPacket: ((NetworkPacket) -> Unit)? = null
    var onClosed: (() -> Unit)? = null

    @Volatile
    var isOpen = true
        private set

    @Volatile
    var closeReason: String? = null
        private set

    /** Sends the packet, serialized; concurrent callers never interleave bytes. */
    fun send(packet: NetworkPacket) {
        // Serializing before taking the lock keeps the locked section to the socket write alone.
        val bytes = packet.serialize().toByteArray(StandardCharsets.UTF_8)
        synchronized(this) {
            socket.outputStream.write(bytes)
            socket.outputStream.flush()
        }
    }

    fun startReading() {
        // As a daemon thread it never keeps the process alive. Only the first 8 id characters go
        // into the name.
        thread(isDaemon = true, name = "flyylink-link-${identity.deviceId.take(8)}") {
            val reason = try {
                while (isOpen) {
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    // A line that fails to parse is dropped and reading goes on, so one bad packet
                    // never ends the link.
                    val packet = runCatching { NetworkPacket.parse(line) }.getOrNull() ?: continue
                    onPacket?.invoke(packet)
                }
                "peer closed the connection"
            } catch (e: Exception) {
                "read failed: $e"
            }
            // This runs after both a normal end and a failure, and the reason records which one
            // happened.
            close(reason)
        }
    }

    /**
     * The id of the device that opened this connection: our own id when outgoing,
     * otherwise the peer's.
     */
    fun openerId(ownDeviceId: String): String = if (isOutgoing) ownDeviceId else identity.deviceId

    override fun close() = close("closed locally")

    fun close(reason: String) {
        // Once the link is closed, later calls return here and the first reason is kept.
        if (!isOpen) return
        isOpen = false
        closeReason = reason
        runCatching { socket.close() }
        onClosed?.invoke()
    }

    companion object {
        /**
         * How close two links' opening times have to be to count as one race.
         * Anything further apart lets the new link replace the existing one.
         */
        const val RACE_WINDOW_MS = 3_000L

        /**
         * Whether [existing] keeps the slot when [link] shows up for the same device.
         */
        fun keepsExisting(existing: DeviceLink, link: DeviceLink, ownDeviceId: String): Boolean {
            // A closed existing link always gives way.
            if (!existing.isOpen) return false
            if (abs(link.openedAt - existing.openedAt) > RACE_WINDOW_MS) return false
            // A link's opener id is the same seen from either end, so both peers keep the link
            // opened by the greater id. Equal ids let the new link win.
            return existing.openerId(ownDeviceId) > link.openerId(ownDeviceId)
        }
    }
}
