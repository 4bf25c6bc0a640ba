/*
 * Serializable record of a parameter's confirmed version and its timestamp, which encodes itself
 * to JSON.
 */
package com.draratro.gaus.client.internal.simple.state.repository

import com.draratro.gaus.client.data.GausData
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * With these defaults, fields missing from decoded JSON become null or 0.
 */
@Serializable
data class GausUpdateStateItem(
    val parameterName: String? = null,
    val confirmedVersion: String? = null,
    val confirmedVersionTs: Long = 0,
    val updateType: String? = null,
) : GausData {
    override fun jsonStringify(): String = json().encodeToString(this)
}
