package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable

/**
 * A key parameter class for client validation
 *
 * @property kid : key-id
 * @property publicKeyString : public key
 */
@Serializable
data class GausClientPublicKey(
    val kid: String? = null,
    val publicKeyString: String? = null
) {
    /**
     * Validation applies only when both kid and publicKeyString are set; either one null turns it
     * off.
     */
    fun usePublicKeyValidation(): Boolean {
        return kid != null && publicKeyString != null
    }
}
