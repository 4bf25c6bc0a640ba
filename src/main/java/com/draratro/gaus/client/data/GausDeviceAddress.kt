package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * A data class that holds device address & protocol obtained from status.
 *
 * @property address : device address
 * @property protocol : protocol used to connect device
 */
@Serializable
data class GausDeviceAddress(
    val address: String,
    val protocol: String
) : GausData {
    override fun jsonStringify(): String {
        return json().encodeToString(this)
    }

    companion object Factory {
        fun create(json: String): GausDeviceAddress? {
            return try {
                GausData.json().decodeFromString<GausDeviceAddress>(json)
            } catch (ex: IllegalArgumentException) {
                logger.atError()
                    .setMessage("create: Ignoring exception")
                    .setCause(ex)
                    .log()
                // Callers get null instead of an exception and must handle it.
                null
            }
        }
    }
}
