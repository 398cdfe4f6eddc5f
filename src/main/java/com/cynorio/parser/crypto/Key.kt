package com.cynorio.parser.crypto

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * A Curve25519 key of [X25519.POINT_SIZE] bytes, written as standard Base64.
 */
class Key private constructor(private val bytes: ByteArray) {

    fun toBase64(): String = Base64.getEncoder().encodeToString(bytes)

    companion object {
        /** A new random private key. */
        fun generatePrivateKey(): Key {
            // X25519 scalars and points are both 32 bytes, so fromBase64 accepts private keys as
            // well.
            val k = ByteArray(X25519.SCALAR_SIZE)
            X25519.generatePrivateKey(SecureRandom(), k)
            return Key(k)
        }

        /** The public key that belongs to [privateKey]. */
        fun generatePublicKey(privateKey: Key): Key {
            val r = ByteArray(X25519.POINT_SIZE)
            X25519.generatePublicKey(privateKey.bytes, 0, r, 0)
            return Key(r)
        }

        /** Decodes [text]; fails unless it is standard Base64 of exactly 32 bytes. */
        fun fromBase64(text: String): Key {
            // Java's Base64 decoder throws IllegalArgumentException on text that is not standard
            // Base64.
            val bytes = Base64.getDecoder().decode(text)
            require(bytes.size == X25519.POINT_SIZE) { "Key must be 32 bytes, got ${bytes.size}" }
            return Key(bytes)
        }
    }
}
