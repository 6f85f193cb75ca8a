package com.miralin.flyylink.protocol

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/** Test side: two device certificates, made once, and TLS socket pairs on 127.0.0.1. */
object Loopback {
    val host: InetAddress = InetAddress.getLoopbackAddress()
    val a by lazy { DeviceCertificate.generate("a".repeat(32)) }
    val b by lazy { DeviceCertificate.generate("b".repeat(32)) }

    /** Our end (server, presenting [a]) and the peer's end (client, presenting [b]). */
    fun tlsPair(): Pair<SSLSocket, SSLSocket> = ServerSocket(0, 1, host).use { server ->
        server.soTimeout = 10_000
        val peer = FutureTask { TlsUpgrader(b).upgrade(Socket(host, server.localPort), asServer = false) }
        thread(isDaemon = true) { peer.run() }
        val ours = TlsUpgrader(a).upgrade(server.accept(), asServer = true)
        ours to peer.get(10, TimeUnit.SECONDS).apply { soTimeout = 10_000 }
    }
}

/** A packet of [type] with a body built by [NetworkPacket.body]. */
fun pk(type: String, vararg body: Pair<String, Any?>) = NetworkPacket(type, NetworkPacket.body(*body))
