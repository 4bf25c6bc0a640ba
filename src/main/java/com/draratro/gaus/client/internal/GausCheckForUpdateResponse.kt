/*
 * Holds an update-check result, a list of update items plus optional device messages, and converts
 * it to and from JSON with the shared GausData configuration.
 */
package com.draratro.gaus.client.internal

import com.draratro.gaus.client.data.GausData
import com.draratro.gaus.client.data.GausUpdateTypeItem
import kotlinx.serialization.Serializable

@Serializable
data class GausCheckForUpdateResponse(
    val updates: MutableList<GausUpdateTypeItem> = mutableListOf(),
    val messages: DeviceMessageResponse? = null
): GausData {
    override fun jsonStringify(): String {
        return json().encodeToString(serializer(), this)
    }

    companion object Factory {

        fun create(json: String): GausCheckForUpdateResponse? {
            return try {
                GausData.json().decodeFromString(serializer(), json)
            } catch (ex: IllegalArgumentException) {
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                null
            }
        }
    }
}
