/*
 * Holds a required access and secret key pair and encodes it to JSON via json().
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable

@Serializable
data class GausDeviceCredentials(
    val accessKey: String,
    val secretKey: String,
) : GausData {
    override fun jsonStringify(): String = json().encodeToString(serializer(), this)
}
