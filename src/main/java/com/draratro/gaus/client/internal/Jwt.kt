/*
 * Splits a compact JWT into its three dot-separated parts, Base64url-decodes the header and
 * payload into JSON-backed objects, and keeps the encoded strings alongside them. headerAndPayload
 * rebuilds the signed input, and signatureInDerFormat turns the raw JOSE ECDSA signature, r then s
 * in equal halves, into an ASN.1 DER sequence of two integers. The payload's exp and iat give a
 * validity span that is applied to a caller-supplied start time.
 */
package com.draratro.gaus.client.internal

import com.draratro.gaus.client.data.GausData
import com.draratro.gaus.client.exceptions.GausValidationException
import com.draratro.gaus.client.internal.crypto.Base64Utils
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A structured representation of a JWT token.
 */
internal data class Jwt(
    val jwtHead: JwtHead,
    val jwtHeadString: String,
    val jwtPayload: JwtPayload,
    val jwtPayloadString: String,
    val jwtSignatureString: String,
) {
    /**
     * Uses the still-encoded parts, since a JWS signature covers these exact characters, not
     * re-serialized JSON.
     */
    val headerAndPayload: String
        get() = "$jwtHeadString.$jwtPayloadString"

    /**
     * The signature part is Base64url, so it is mapped to standard Base64 before decoding.
     */
    val signatureInDerFormat: ByteArray
        get() = signatureFromJoseToDER(Base64Utils.decode(Base64Utils.base64UrlToBase64(jwtSignatureString)))

    private fun signatureFromJoseToDER(jwsSignature: ByteArray): ByteArray {
        try {
            var offset: Int
            // For a 64-byte signature rawLen is 32: r is bytes 0..31 and s is bytes 32..63.
            val rawLen = jwsSignature.size / 2

            // skip leading zeros
            var i = rawLen
            // i ends as r's length once leading zero bytes are dropped.
            while (i > 0 && jwsSignature[rawLen - i] == 0.toByte()) {
                i--
            }

            // inc when leading bit 1
            var j = i
            // DER integers are signed, so a set high bit needs a 0x00 pad: r starting 0x80 with i
            // = 32 gives j = 33.
            if (jwsSignature[rawLen - i] < 0) {
                j++
            }

            // skip leading zeros
            var k = rawLen
            while (k > 0 && jwsSignature[2 * rawLen - k] == 0.toByte()) {
                k--
            }

            // inc when leading bit 1
            var l = k
            if (jwsSignature[2 * rawLen - k] < 0) {
                l++
            }

            // total length + 4 bytes
            val len = 2 + j + 2 + l
            if (len > 255) {
                throw GausValidationException("Invalid ECDSA signature format")
            }
            val derSignature: ByteArray
            // Below 128 the length fits one short-form byte; otherwise long form 0x81 plus one
            // length byte is used, hence the 255 limit above.
            if (len < 128) {
                derSignature = ByteArray(4 + j + 2 + l)
                offset = 1
            } else {
                derSignature = ByteArray(5 + j + 2 + l)
                derSignature[1] = 0x81.toByte()
                offset = 2
            }
            derSignature[0] = 0x30
            derSignature[offset++] = len.toByte()
            derSignature[offset++] = 0x02
            derSignature[offset++] = j.toByte()
            // Copies r right-aligned in its j-byte slot, so with j = i + 1 the first slot byte
            // stays 0 as the sign pad.
            arrayCopy(jwsSignature, rawLen - i, derSignature, offset + j - i, i)
            offset += j
            derSignature[offset++] = 0x02
            derSignature[offset++] = l.toByte()
            arrayCopy(jwsSignature, 2 * rawLen - k, derSignature, offset + l - k, k)
            return derSignature
        } catch (e: Exception) {
            // Index errors from a malformed signature surface here as a validation failure.
            throw GausValidationException("Fail to convert signatory from JOSE to DER", e)
        }
    }

    private fun arrayCopy(source: ByteArray, sourcePos: Int, destination: ByteArray, destinationPos: Int, length: Int) {
        // Throws on out-of-range indices, which signatureFromJoseToDER wraps in
        // GausValidationException.
        for (i in 0..<length) {
            destination[destinationPos + i] = source[sourcePos + i]
        }
    }

    companion object Factory {
        fun create(jwt: String): Jwt {
            val tokenBodies: List<String> =
                jwt.split(Regex("\\."))
            // Kotlin's split keeps empty pieces, so "a.b." yields three parts and passes this
            // check.
            if (tokenBodies.size != 3) {
                throw GausValidationException("Failed to parse JWT $tokenBodies")
            }
            // A null from either create becomes an exception, so a returned Jwt always has both
            // decoded parts.
            val jwtHead: JwtHead =
                JwtHead.create(Base64Utils.decode(Base64Utils.base64UrlToBase64(tokenBodies[0])).decodeToString())
                    ?: throw GausValidationException("Failed to create jwtHead")
            val jwtPayload: JwtPayload =
                JwtPayload.create(Base64Utils.decode(Base64Utils.base64UrlToBase64(tokenBodies[1])).decodeToString())
                    ?: throw GausValidationException("Failed to create jwtPayload")
            return Jwt(jwtHead, tokenBodies[0], jwtPayload, tokenBodies[1], tokenBodies[2])
        }
    }

    @Serializable
    data class JwtHead(
        val kid: String? = null,
    ) : GausData {
        companion object Factory {
            fun create(json: String): JwtHead? {
                return try {
                    GausData.json().decodeFromString<JwtHead>(json)
                } catch (ex: IllegalArgumentException) {
                    logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                    null
                }
            }
        }

        override fun jsonStringify(): String {
            return json().encodeToString(this)
        }

    }

    /**
     * jti has no default, so JSON lacking it fails to decode and create returns null.
     */
    @Serializable
    data class JwtPayload(
        val exp: Long = 0, // token expire time (seconds since the epoch)
        val iat: Long = 0, // token issue time (seconds since the epoch)
        val jti: String,
        val statusCode: Int = 0,
        @SerialName("content-sha512")
        val contentSha512: String? = null,

        val etag: String? = null,
    ) : GausData {

        companion object Factory {
            fun create(json: String): JwtPayload? {
                return try {
                    GausData.json().decodeFromString<JwtPayload>(json)
                } catch (ex: IllegalArgumentException) {
                    logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                    null
                }
            }
        }
        override fun jsonStringify(): String {
            return json().encodeToString(this)
        }

        /**
         * Returns [sessionStartTime] shifted by the token's validity period ([exp] - [iat]),
         * or the epoch when neither is set.
         */
        fun getTokenExpireTime(sessionStartTime: Instant): Instant {
            // Zero in both fields means neither was present; the epoch is returned instead of the
            // start time.
            if (exp == 0L && iat == 0L) {
                return Instant.fromEpochMilliseconds(0)
            }
            // Only the span counts, not absolute times: iat 1000 and exp 4600 add one hour to
            // sessionStartTime.
            val tokenValidDuration: Duration = (exp - iat).toDuration(DurationUnit.SECONDS)
            return sessionStartTime.plus(tokenValidDuration)
        }
    }
}
