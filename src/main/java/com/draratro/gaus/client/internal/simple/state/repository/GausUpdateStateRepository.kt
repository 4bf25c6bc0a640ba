/*
 * Holds a map of update state items and two message ids, and converts them to and from JSON
 * through the shared GausData JSON instance.
 */
package com.draratro.gaus.client.internal.simple.state.repository

import com.draratro.gaus.client.data.GausData
import kotlinx.serialization.Serializable

@Serializable
data class GausUpdateStateRepository(
    val updateState: MutableMap<String, GausUpdateStateItem> = HashMap(),
    val latestGausDeviceMessageId: String = "0",
    val latestClientDeviceMessageId: String = "0"
) : GausData {

    override fun jsonStringify(): String {
        return json().encodeToString(serializer(), this)
    }

    companion object Factory {
        // Returns null when the JSON cannot be decoded.
        fun create(json: String): GausUpdateStateRepository? {
            return try {
                GausData.json().decodeFromString(serializer(), json)
            } catch (ex: IllegalArgumentException) {
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                null
            }
        }
    }
}
