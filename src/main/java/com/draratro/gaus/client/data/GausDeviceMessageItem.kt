/*
 * A serializable device message with an optional JSON payload and a timestamp that defaults to 0;
 * the data, type and ts values play no part in equality.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class GausDeviceMessageItem(
    val id: String,
    val data: JsonObject? = null,
    val type: String,
    val ts: Long = 0L,
) {
    // Items are identified by their id alone.
    override fun equals(other: Any?): Boolean {
        if (other !is GausDeviceMessageItem) {
            return false
        }
        return id == other.id
    }

    override fun hashCode(): Int {
        // The hash matches equals, so hash-based sets and maps treat items with the same id as
        // duplicates.
        return id.hashCode()
    }
}
