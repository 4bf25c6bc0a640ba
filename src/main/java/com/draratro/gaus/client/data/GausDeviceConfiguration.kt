/*
 * Holds a device's poll interval, optional credentials and metadata; jsonStringify encodes it, and
 * create decodes it, logging malformed input and returning null.
 */
package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.Experimental
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GausDeviceConfiguration(
    val pollIntervalSeconds: Long = 0,
    val deviceAuthParameters: GausDeviceCredentials? = null,
    @Experimental
    val metadata: JsonObject? = null,
) : GausData {

    override fun jsonStringify(): String = json().encodeToString(serializer(), this)

    companion object Factory {
        /** Parses [json], returning null when it is not a valid configuration. */
        fun create(json: String): GausDeviceConfiguration? = try {
            // Decoding errors are SerializationException, an IllegalArgumentException subclass, so
            // they are caught; since every field has a default, "{}" decodes to interval 0 with
            // null credentials.
            GausData.json().decodeFromString(serializer(), json)
        } catch (ex: IllegalArgumentException) {
            logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
            null
        }
    }
}
