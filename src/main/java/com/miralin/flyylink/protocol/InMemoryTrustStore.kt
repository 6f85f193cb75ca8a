/*
 * Keeps each trusted device's encoded certificate in a concurrent map keyed by device id, so it is
 * lost when the process ends. Trusting an id again replaces its previous certificate.
 */
package com.miralin.flyylink.protocol

import java.util.concurrent.ConcurrentHashMap

/** A [TrustStore] kept only in memory. */
class InMemoryTrustStore : TrustStore {
    private val certificates = ConcurrentHashMap<String, ByteArray>()

    override fun certificate(deviceId: String): ByteArray? = certificates[deviceId]

    override fun trust(deviceId: String, encodedCertificate: ByteArray) {
        certificates[deviceId] = encodedCertificate
    }

    override fun forget(deviceId: String) {
        certificates.remove(deviceId)
    }
}
