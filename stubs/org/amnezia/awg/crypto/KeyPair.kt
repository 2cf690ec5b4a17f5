// Stand-in for the AmneziaWG key classes (org.amnezia.awg.crypto), which no registry here serves;
// BouncyCastle's X25519 does the curve work.
package org.amnezia.awg.crypto

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

/** An X25519 key pair: a new private key, or the public key derived from a given one. */
class KeyPair(val privateKey: Key) {
    val publicKey: Key = Key(ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(privateKey.bytes, 0, it, 0) })

    constructor() : this(Key(ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(SecureRandom(), it) }))
}
