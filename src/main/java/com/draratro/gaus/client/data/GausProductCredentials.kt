/*
 * Holds an access and secret key pair and converts it to or from JSON with the JSON settings
 * GausData provides.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable

@Serializable
data class GausProductCredentials(
    val accessKey: String,
    val secretKey: String,
) : GausData {
    override fun jsonStringify(): String {
        return json().encodeToString(serializer(), this)
    }

    companion object Factory {
        fun create(json: String): GausProductCredentials? {
            // Decoding errors from kotlinx serialization extend IllegalArgumentException, so they
            // land below; other exceptions still reach the caller.
            return try {
                GausData.json().decodeFromString(serializer(), json)
            } catch (ex: IllegalArgumentException) {
                // Malformed input is logged and yields null
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                return null
            }
        }
    }
}
