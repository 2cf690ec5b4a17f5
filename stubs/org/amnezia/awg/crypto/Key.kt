// Stand-in for the AmneziaWG key classes (org.amnezia.awg.crypto), which no registry here serves;
// BouncyCastle's X25519 does the curve work.
package org.amnezia.awg.crypto

import java.util.Base64

/** A 32-byte Curve25519 key. */
class Key internal constructor(internal val bytes: ByteArray) {
    init {
        require(bytes.size == 32) { "A key is 32 bytes" }
    }

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    companion object {
        @JvmStatic
        fun fromBase64(text: String): Key = Key(Base64.getDecoder().decode(text))
    }
}
