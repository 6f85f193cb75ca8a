/*
 * Creates and restores a device identity made of a self-signed X.509 certificate and its RSA
 * private key. The generate path makes a fresh key pair and signs a certificate that names itself
 * as issuer. The load path rebuilds the same object from the two byte arrays the encoded
 * properties expose. The parse and commonName helpers work on any X.509 certificate, so a device
 * id can be read from a peer's certificate as well as our own.
 */
package com.miralin.flyylink.protocol

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * A self-signed X.509 certificate plus the RSA key that backs it.
 *
 * The device id is the certificate's subject common name.
 */
class DeviceCertificate private constructor(
    val certificate: X509Certificate,
    val privateKey: PrivateKey,
) {
    /**
     * Null when the subject carries no common name.
     */
    val deviceId: String?
        get() = commonName(certificate)

    /** The encoded public key. */
    val publicKeyBytes: ByteArray
        get() = certificate.publicKey.encoded

    /**
     * This array and encodedPrivateKey are the two inputs that load accepts.
     */
    val encodedCertificate: ByteArray
        get() = certificate.encoded

    val encodedPrivateKey: ByteArray
        get() = privateKey.encoded

    companion object {
        private const val VALID_DAYS = 3650L

        /**
         * Generates a fresh RSA key pair and a self-signed certificate whose common name is
         * [deviceId], valid from a day before [now] until [VALID_DAYS] days after it.
         */
        fun generate(deviceId: String, now: Instant = Instant.now()): DeviceCertificate {
            // Each call makes a new 2048-bit RSA key pair, so every generated identity has its own
            // key.
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

            val subject = X500Name("CN=$deviceId,O=KDE,OU=KDE Connect")
            // The subject is also passed as issuer, which makes the certificate self-signed. The
            // serial is the epoch milliseconds of now, so two certificates generated in the same
            // millisecond share a serial. At instant T the certificate is valid from T minus one
            // day until T plus 3650 days.
            val builder =
                JcaX509v3CertificateBuilder(
                    subject,
                    BigInteger.valueOf(now.toEpochMilli()),
                    Date.from(now.minus(1, ChronoUnit.DAYS)),
                    Date.from(now.plus(VALID_DAYS, ChronoUnit.DAYS)),
                    subject,
                    keyPair.public,
                )
            // The certificate is signed with the key it certifies.
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
            // Converts the Bouncy Castle certificate holder into a standard JCA X509Certificate.
            val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))

            return DeviceCertificate(certificate, keyPair.private)
        }

        /** Restores an identity from the bytes of [encodedCertificate] and [encodedPrivateKey]. */
        @Throws(NoSuchAlgorithmException::class, CertificateException::class, InvalidKeySpecException::class)
        fun load(encodedCertificate: ByteArray, encodedPrivateKey: ByteArray): DeviceCertificate {
            // The key bytes must be PKCS#8; other encodings throw InvalidKeySpecException.
            val privateKey =
                KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(encodedPrivateKey))
            return DeviceCertificate(parse(encodedCertificate), privateKey)
        }

        @Throws(CertificateException::class)
        fun parse(encoded: ByteArray): X509Certificate =
            CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate

        fun commonName(certificate: X509Certificate): String? {
            // Re-reads the subject as a Bouncy Castle X500Name so its RDNs can be looked up by
            // attribute type.
            val name = X500Name.getInstance(certificate.subjectX500Principal.encoded)
            // When the subject has several common names, only the first one is used.
            return name.getRDNs(BCStyle.CN)
                .firstOrNull()
                ?.let { IETFUtils.valueToString(it.first.value) }
        }
    }
}
