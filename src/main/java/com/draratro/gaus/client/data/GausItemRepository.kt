/*
 * Holds cached update-type and device-message items with sync markers, and round-trips them
 * through JSON, where decoding failures yield null instead of an exception.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class GausItemRepository(
    val updateTypeItems: MutableMap<String, GausUpdateTypeItem> = HashMap(),
    val deviceMessageItems: MutableList<GausDeviceMessageItem> = mutableListOf(),
    val etag: String? = null,
    val latestDeviceMessageId: String = "0",
    val lastCheckForUpdateTimeMs: Long = 0,
) : GausData {
    override fun jsonStringify(): String {
        return json().encodeToString(this)
    }

    companion object Factory {
        fun create(json: String): GausItemRepository? {
            return try {
                GausData.json().decodeFromString<GausItemRepository>(json)
            } catch (ex: IllegalArgumentException) {
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                null
            }
        }
    }
}
