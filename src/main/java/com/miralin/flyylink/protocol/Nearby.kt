package com.miralin.flyylink.protocol

import java.nio.ByteBuffer
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The nearby rendezvous between a seeker and a listener.
 *
 *     REQUEST   seeker  →  listener
 *     ANSWER    listener →  seeker
 *
 * The answer is sealed to the **seeker's RSA key** with RSA-OAEP key transport
 * + AES-256-GCM: only the public key is needed to seal it, and only the holder
 * of the matching private key can open it.
 */
object Nearby {
    /** Service UUID. */
    const val SERVICE = "a9d2e4b0-6f1c-4e8a-b7d3-5c0f2a1e9b40"

    /** UUID of the seeker's REQUEST. */
    const val REQUEST = "a9d2e4b0-6f1c-4e8a-b7d3-5c0f2a1e9b41"

    /** UUID of the listener's ANSWER, which carries a [seal]ed [Answer]. */
    const val ANSWER = "a9d2e4b0-6f1c-4e8a-b7d3-5c0f2a1e9b42"

    /** What the seeker wants. */
    enum class Want(val wire: String) {
        CONNECT("connect"),
        HOTSPOT("hotspot"),
    }

    /**
     * @param deviceId the seeker's device-id.
     * @param want     what the seeker wants.
     */
    data class Request(val deviceId: String, val want: Want) {
        fun toBytes(): ByteArray = buildJsonObject {
            put("id", deviceId)
            put("want", want.wire)
        }.toString().encodeToByteArray()

        companion object {
            fun fromBytes(bytes: ByteArray): Request? = runCatching {
                val root = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
                // Only a well-formed device-id is accepted.
                val id = (root["id"] as? JsonPrimitive)?.content
                    ?.takeIf { DeviceIdentity.isValidDeviceId(it) } ?: return null
                // Matching is exact against the wire strings, so an unknown or differently-cased
                // value rejects the request.
                val want = (root["want"] as? JsonPrimitive)?.content
                    ?.let { wire -> Want.entries.find { it.wire == wire } } ?: return null
                Request(id, want)
            }.getOrNull()
        }
    }

    /**
     * What the listener sends back: its device-id, the addresses to dial and
     * the port to dial them on.
     */
    data class Answer(val deviceId: String, val addresses: List<String>, val port: Int) {
        fun toJson(): JsonObject = buildJsonObject {
            put("i", deviceId)
            put("a", buildJsonArray { addresses.forEach { add(JsonPrimitive(it)) } })
            put("p", port)
        }

        companion object {
            fun fromJson(json: JsonObject): Answer? {
                fun text(key: String) = (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
                val deviceId = text("i") ?: return null
                // A port outside 1..65535 isn't a connectable port.
                val port = (json["p"] as? JsonPrimitive)?.intOrNull
                    ?.takeIf { it in 1..65535 } ?: return null
                // A missing or non-array "a" gives an empty list rather than rejecting the answer.
                val addresses = (json["a"] as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonPrimitive)?.content }
                return Answer(deviceId, addresses, port)
            }
        }
    }

    private const val KEY_BITS = 256
    private const val TAG_BITS = 128
    private const val NONCE_SIZE = 12
    /**
     * Both seal and open pass this same spec; if the digest or MGF1 hash differs between the two
     * ends, unwrapping fails.
     */
    private val oaep = OAEPParameterSpec(
        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT,
    )

    /** Seal an [Answer] so only [peer] (the seeker's own key) can read it. */
    fun seal(answer: Answer, peer: PublicKey, random: SecureRandom = SecureRandom()): ByteArray {
        val aesKey = KeyGenerator.getInstance("AES").apply { init(KEY_BITS, random) }.generateKey()
        // A fresh key and nonce are made on every seal, so no key/nonce pair repeats across
        // answers.
        val nonce = ByteArray(NONCE_SIZE).also(random::nextBytes)

        // The RSA op only wraps the AES key; the payload itself rides in an
        // AES-GCM layer.
        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, peer, oaep, random) }
        val wrapped = rsa.doFinal(aesKey.encoded)

        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(TAG_BITS, nonce))
        }
        val payload = gcm.doFinal(answer.toJson().toString().encodeToByteArray())

        // [2 bytes: wrapped-key length][wrapped key][12 bytes: nonce][ciphertext + tag]
        return ByteBuffer.allocate(2 + wrapped.size + NONCE_SIZE + payload.size)
            .putShort(wrapped.size.toShort())
            .put(wrapped)
            .put(nonce)
            .put(payload)
            .array()
    }

    /** Open a sealed [Answer] with our own [own] key; null if it isn't ours (or is junk). */
    fun open(bytes: ByteArray, own: PrivateKey): Answer? = runCatching {
        val buf = ByteBuffer.wrap(bytes)
        // Length is read back unsigned, matching the 16-bit prefix written by seal. Input too
        // short for any field throws a buffer underflow, which runCatching turns into null.
        val wrapped = ByteArray(buf.short.toInt() and 0xFFFF).also(buf::get)
        val nonce = ByteArray(NONCE_SIZE).also(buf::get)
        val payload = ByteArray(buf.remaining()).also(buf::get)

        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, own, oaep) }
        // A private key that doesn't match the sealing key fails OAEP unpadding and throws, which
        // is how an answer meant for another seeker becomes null.
        val aesKey = SecretKeySpec(rsa.doFinal(wrapped), "AES")

        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(TAG_BITS, nonce))
        }
        // The GCM tag check fails on any altered byte of the nonce or payload, so a tampered
        // answer throws here and yields null.
        val plain = gcm.doFinal(payload)
        Answer.fromJson(Json.parseToJsonElement(plain.decodeToString()).jsonObject)
    }.getOrNull()
}
