/*
 * Describes one update entry that serializes to JSON and sorts by its updateType string; optional
 * fields default to null, and size defaults to 0.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject

@Serializable
data class GausUpdateTypeItem(
    val updateId : String,
    val metadata : JsonObject?,
    val size: Int = 0,
    val downloadUrl : String?,
    val category : String?=null,

    val version: String,
    val packageType: String,
    val updateType: String,
    val md5 : String?,
    val sha512 : String? = null,
    val releaseNote: GausReleaseNote? = null
) : Comparable<GausUpdateTypeItem>, GausData {
    /**
     * Compares updateType alone, case-sensitively, so "delta" sorts before "full", and equal types
     * give 0 even when versions differ.
     */
    override fun compareTo(other: GausUpdateTypeItem): Int {
        return this.updateType.compareTo(other = other.updateType)
    }
    /**
     * Uses the generated serializer through json().
     */
    override fun jsonStringify(): String {
        return json().encodeToString(this)
    }
}
