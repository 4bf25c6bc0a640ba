/*
 * Decodes device messages into a queue and a latest string.
 */
package com.draratro.gaus.client.internal

import com.draratro.gaus.client.data.GausDeviceMessageItem
import kotlinx.serialization.Serializable

/**
 * A missing queue decodes as empty, but latest is required.
 */
@Serializable
data class DeviceMessageResponse(
    val queue: List<GausDeviceMessageItem> = arrayListOf(),
    val latest: String
)
