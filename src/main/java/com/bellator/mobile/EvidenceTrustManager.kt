/*
 * Wraps an X509TrustManager so each server-chain check first records SHA-256 hashes of at most six
 * certificates and their public keys, tagged by chain position, then lets the delegate decide
 * trust.
 */
package com.bellator.mobile

import java.security.MessageDigest
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

internal class EvidenceTrustManager(
    private val delegate: X509TrustManager,
    private val record: (String) -> Unit
) : X509TrustManager by delegate {
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        chain.take(6).forEachIndexed { index, certificate ->
            record("CERT$index=${MessageDigest.getInstance("SHA-256").digest(certificate.encoded).hex()}")
            record("SPKI_SHA256_HEX$index=${MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded).hex()}")
        }
        // Hashes are recorded before this call, so they appear even for chains the delegate
        // rejects.
        delegate.checkServerTrusted(chain, authType)
    }
}

/** Lowercase hex without separators. */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
