package com.miralin.flyylink.protocol

/** Persisted pairing state: device id -> encoded certificate. */
interface TrustStore {
    /** Stored certificate, or null if the device was never trusted (or was forgotten). */
    fun certificate(deviceId: String): ByteArray?
    fun isTrusted(deviceId: String): Boolean = certificate(deviceId) != null
    fun trust(deviceId: String, encodedCertificate: ByteArray)
    fun forget(deviceId: String)
}
