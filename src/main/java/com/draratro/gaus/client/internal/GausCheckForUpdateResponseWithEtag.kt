/*
 * Pairs an update-check response with an optional etag so both serialize as one JSON object, each
 * field defaulting to null; create decodes with the shared GausData configuration and logs and
 * returns null on IllegalArgumentException.
 */
package com.draratro.gaus.client.internal

import com.draratro.gaus.client.data.GausData
import kotlinx.serialization.Serializable

@Serializable
data class GausCheckForUpdateResponseWithEtag(
    val etag: String? = null,
    val manifest: GausCheckForUpdateResponse? = null
): GausData {
    override fun jsonStringify(): String {
        return json().encodeToString(serializer(), this)
    }

    companion object Factory {

        fun create(json: String): GausCheckForUpdateResponseWithEtag? {
            return try {
                GausData.json().decodeFromString(serializer(), json)
            } catch (ex: IllegalArgumentException) {
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                null
            }
        }
    }
}
