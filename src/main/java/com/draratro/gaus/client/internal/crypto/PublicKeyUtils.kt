/*
 * Turns the PEM text held by a GausClientPublicKey into a Java ECPublicKey, used both to verify
 * response signatures and to encrypt reports.
 */
package com.draratro.gaus.client.internal.crypto

import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.exceptions.GausConfigurationException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlin.jvm.JvmStatic

object PublicKeyUtils {
    /**
     * Метод для завантаження публічного ключа з рядка PEM.
     *
     * @return Публічний ключ типу ECPublicKey.
     */
    @JvmStatic
    fun getECPublicKey(publicKeyObject: GausClientPublicKey): ECPublicKey {
        // Rejects keys whose configuration says validation is off, before any parsing.
        if (!publicKeyObject.usePublicKeyValidation()) {
            throw GausConfigurationException("The Public Key is not setup")
        }

        // Stripping the BEGIN/END markers and newline characters leaves the bare Base64 body of
        // the X.509 SubjectPublicKeyInfo that the decoder and X509EncodedKeySpec expect.
        val publicKeyPem = publicKeyObject.publicKeyString
            ?.replace("-----BEGIN PUBLIC KEY-----", "")
            ?.replace("\\n".toRegex(), "")
            ?.replace("-----END PUBLIC KEY-----", "")

        val keyContentAsBytes = Base64.getDecoder().decode(publicKeyPem)
        val publicKey: ECPublicKey

        try {
            val kf = KeyFactory.getInstance("EC")
            val keySpec = X509EncodedKeySpec(keyContentAsBytes)
            // The EC KeyFactory parses the spec; algorithm or format errors become
            // GausConfigurationException.
            publicKey = kf.generatePublic(keySpec) as ECPublicKey
        } catch (e: NoSuchAlgorithmException) {
            throw GausConfigurationException("Failed to handle the public key", e)
        } catch (e: InvalidKeySpecException) {
            throw GausConfigurationException("Failed to handle the public key", e)
        }

        return publicKey
    }
}
