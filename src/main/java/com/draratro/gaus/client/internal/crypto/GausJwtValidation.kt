/*
 * Checks that a signed JWT sent with an HTTP response matches that response: it must be signed by
 * the configured EC key, bound to the request nonce, and agree with the status code, body hash and
 * ETag. Each check throws GausValidationException on the first mismatch, so later checks run only
 * after earlier ones pass. Parse and library errors are rewrapped as the same exception type.
 */
package com.draratro.gaus.client.internal.crypto

import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWSVerifier
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jwt.SignedJWT
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.exceptions.GausValidationException
import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import java.text.ParseException
import kotlin.jvm.JvmStatic

internal object GausJwtValidation {
    private val logger: GausLogger = GausLoggerFactory.getLogger("GausJwtValidation")

    /**
     * Валідація JWT-токена з Public Key.
     *
     * @param responseBody Тіло відповіді HTTP.
     * @param responseJwt JWT-токен з заголовка відповіді.
     * @param responseStatusCode Код відповіді HTTP.
     * @param responseETag ETag з заголовка відповіді.
     * @param nonce Nonce для перевірки.
     */
    @JvmStatic
    fun validateResponseWithPublicKey(
        responseBody: String?,
        responseJwt: String?,
        publicKeyValidation: GausClientPublicKey,
        responseStatusCode: Int,
        responseETag: String?,
        nonce: String,
    ) {
        try {
            // The key is loaded before anything else, so a missing key configuration fails with
            // GausConfigurationException even when the JWT header is absent.
            val publicKey = PublicKeyUtils.getECPublicKey(publicKeyValidation) // Завантаження публічного ключа

            if (responseJwt == null) {
                throw GausValidationException("Missing x-gaus-jwt is strict validating mode")
            }

            // Перевірка підпису токена
            val signedJWT = SignedJWT.parse(responseJwt)
            // The kid is compared before the signature check, so a token for another key is
            // rejected with a clear message; with !=, a token lacking a kid never matches a
            // non-null local kid.
            val jwtKid = signedJWT.header.toJSONObject()["kid"] as String?
            if (jwtKid != publicKeyValidation.kid) {
                throw GausValidationException("Mismatch: Key Id (kid), JWT: $jwtKid Local: ${publicKeyValidation.kid}")
            }
            logger.atDebug().setMessage("validate-jwt: kid from token: {} equal header kid: {}")
                .addArgument(jwtKid).addArgument(publicKeyValidation.kid).log()

            val verifier: JWSVerifier = ECDSAVerifier(publicKey)

            if (!signedJWT.verify(verifier)) {
                throw GausValidationException("Failed to validate JWT with kid: ${publicKeyValidation.kid}")
            }
            logger.atDebug().setMessage("validate-jwt: jwt validated by public key").log()

            // Перевірка "jti"
            val jti = signedJWT.jwtClaimsSet.getStringClaim("jti")
            // The jti claim must equal the nonce the client sent, which ties the token to this
            // request; a missing jti reads as null and always fails, since nonce is non-null.
            if (jti != nonce) {
                throw GausValidationException("Mismatch: jti: $jti nonce from header: $nonce")
            }
            logger.atDebug().setMessage("validate-jwt: jwt jti: {} equal to nonce: {}").addArgument(jti).addArgument(nonce).log()

            // Перевірка "statusCode"
            val jwtStatusCode = signedJWT.jwtClaimsSet.getIntegerClaim("statusCode")
            // Both a missing claim and a differing value fail, for example a claim of 200 against
            // an HTTP 404.
            if (jwtStatusCode == null || responseStatusCode != jwtStatusCode) {
                throw GausValidationException("Mismatch: statusCode, JWT: $jwtStatusCode header: $responseStatusCode")
            }
            logger.atDebug().setMessage("validate-jwt: jwt status code: {} is equal to http response code: {}")
                .addArgument(jwtStatusCode).addArgument(responseStatusCode).log()

            // Перевірка "content-sha512", якщо відповідь не 304 (Not Modified)
            if (responseStatusCode != GausHttpResult.HTTP_NOT_MODIFIED) {
                // A 304 response carries no body, so this check is skipped for it; otherwise a
                // null body is hashed as the empty string and compared with the claim as lowercase
                // hex.
                val bodySha512InHex = HashUtils.calcSha512(responseBody ?: "")
                val jwtContentSha512 = signedJWT.jwtClaimsSet.getStringClaim("content-sha512")
                if (bodySha512InHex != jwtContentSha512) {
                    throw GausValidationException("Mismatch: content-sha512, JWT: $jwtContentSha512 response body: $bodySha512InHex")
                }
                logger.atDebug().setMessage("validate-jwt: content-sha512: {} is equal to response body sha512: {}")
                    .addArgument(jwtContentSha512).addArgument(bodySha512InHex).log()
            }

            // Опційна перевірка "etag" (якщо є)
            if (responseETag != null) {
                // Runs only when the response carried an ETag; without one, the etag claim is not
                // examined.
                val jwtETag = signedJWT.jwtClaimsSet.getStringClaim("etag")
                if (jwtETag != responseETag) {
                    throw GausValidationException("Mismatch: ETag, JWT: $jwtETag header: $responseETag")
                }
                logger.atDebug().setMessage("validate-jwt: jwt etag: {} is equal to http etag: {}")
                    .addArgument(jwtETag).addArgument(responseETag).log()
            }
        } catch (e: ParseException) {
            throw GausValidationException("Failed to parse or validate jwt token", e)
        } catch (e: JOSEException) {
            throw GausValidationException("Failed to parse or validate jwt token", e)
        }
    }
}
