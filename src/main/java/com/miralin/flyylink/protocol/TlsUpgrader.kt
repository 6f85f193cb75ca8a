package com.miralin.flyylink.protocol

import java.io.IOException
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

/**
 * Upgrades a plain-TCP connection to TLS, presenting this device's certificate.
 *
 * The trust manager accepts any peer certificate; whether a peer is trusted is not
 * decided by the handshake.
 *
 * Both roles are supported:
 * - [asServer]: the side whose socket came from a listener. Requires a client certificate.
 * - client: the side whose socket was dialled out.
 */
class TlsUpgrader(
    certificate: DeviceCertificate,
) {
    private val keyManagers: Array<KeyManager>
    private val server: SSLContext

    init {
        val password = CharArray(0)
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setKeyEntry(
            "device",
            certificate.privateKey,
            password,
            arrayOf<Certificate>(certificate.certificate),
        )
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore, password)
        keyManagers = factory.keyManagers

        server = newContext()
    }

    /** Blocks until the handshake finishes or fails. */
    @Throws(IOException::class)
    fun upgrade(socket: Socket, asServer: Boolean): SSLSocket {
        val context = if (asServer) server else newContext()
        val sslSocket = context.socketFactory.createSocket(
            socket,
            socket.inetAddress.hostAddress,
            socket.port,
            true,
        ) as SSLSocket

        sslSocket.useClientMode = !asServer
        if (asServer) sslSocket.needClientAuth = true
        sslSocket.startHandshake()
        return sslSocket
    }

    private fun newContext(): SSLContext {
        val context = SSLContext.getInstance("TLS")
        context.init(keyManagers, arrayOf(AcceptAnyCertificate), SecureRandom())
        return context
    }

    private object AcceptAnyCertificate : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
