/*
 * Holds a serializable pair of an integer index and a string-to-string map.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable

/**
 * Neither property has a default, so decoding requires both fields.
 */
@Serializable
data class FileResponse(
    val dataIndex: Int,
    val files: Map<String, String>
)
