package com.miralin.flyylink.protocol

import java.security.MessageDigest

/**
 * Verification key that both sides compute from the two public keys without ever
 * transmitting it. The keys are hashed in a canonical order so the result does not
 * depend on which side is A or B:
 *
 *   key = first 8 hex chars of SHA256(larger_pub || smaller_pub || timestamp), uppercase.
 */
object VerificationKey {

    fun compute(publicKeyA: ByteArray, publicKeyB: ByteArray, timestamp: Long): String {
        // Unsigned byte order, so bytes at 0x80 and above are not treated as negative. Both sides
        // then hash the same pair whichever key is their own.
        val ordered = if (compareUnsigned(publicKeyA, publicKeyB) >= 0)
            publicKeyA to publicKeyB else publicKeyB to publicKeyA

        val md = MessageDigest.getInstance("SHA-256")
        md.update(ordered.first)
        md.update(ordered.second)
        // Timestamp is hashed as decimal text, so both sides need the identical value.
        md.update(timestamp.toString().toByteArray(Charsets.UTF_8))
        val digest = md.digest()

        // The 32-byte digest yields 64 hex chars, and only the first 8 (4 bytes) are kept.
        return digest.joinToString(separator = "") { "%02x".format(it) }
            .take(8)
            .uppercase()
    }

    private fun compareUnsigned(a: ByteArray, b: ByteArray): Int {
        val size = minOf(a.size, b.size)
        for (i in 0 until size) {
            val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        // When one key is a prefix of the other, the longer one sorts larger.
        return a.size - b.size
    }
}
