/*
 * A device session whose GUIDs and token may each be absent; it is written to JSON with GausData's
 * json() and read back through Factory.create.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class GausDeviceSession(
    val deviceGUID: String? = null,
    val productGUID: String? = null,
    val token: String? = null,
) : GausData {
    override fun jsonStringify(): String = json().encodeToString(this)

    companion object Factory {

        // Returns null when the input is the JSON literal null, and also when decoding throws
        // IllegalArgumentException, which is logged.
        fun create(json: String): GausDeviceSession? = try {
            GausData.json().decodeFromString<GausDeviceSession?>(json)
        } catch (ex: IllegalArgumentException) {
            logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
            null
        }
    }
}
