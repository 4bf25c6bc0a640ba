/*
 * Wraps a report string in a JWT claims set and encrypts it for the holder of the configured EC
 * public key, returning the compact JWE form.
 */
package com.draratro.gaus.client.internal.crypto

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.exceptions.GausConfigurationException
import java.util.Date
import java.util.UUID

internal object GausJwtEncryption {
    /**
     * The claims carry the issue time, a random UUID as jti, the report and version "1". The
     * header names ECDH-ES key agreement with AES-256 key wrap, A256CBC-HS512 content encryption
     * and the key's kid. Library encryption errors become GausConfigurationException.
     */
    fun encrypt(reportToEncrypt: String?, publicKey: GausClientPublicKey): String {
        val now = Date()
        val jwtClaims =
            JWTClaimsSet
                .Builder()
                .issueTime(now)
                .jwtID(UUID.randomUUID().toString())
                .claim("report", reportToEncrypt)
                .claim("version", "1")
                .build()

        val header =
            JWEHeader
                .Builder(JWEAlgorithm.ECDH_ES_A256KW, EncryptionMethod.A256CBC_HS512)
                .keyID(publicKey.kid)
                .build()

        val jwt = EncryptedJWT(header, jwtClaims)

        try {
            val encrypter = ECDHEncrypter(PublicKeyUtils.getECPublicKey(publicKey))
            jwt.encrypt(encrypter)
        } catch (e: JOSEException) {
            throw GausConfigurationException("Failed to encrypt report", e)
        }

        return jwt.serialize()
    }
}
