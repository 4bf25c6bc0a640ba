package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * GAUS response object to an HTTP report request.
 *
 * Includes a Factory object for creating an instance
 * of the class from a valid JSON data string.
 *
 * @param reportFiles list of data related for each
 * file within the containing GAUS report request
 */
@Serializable
data class ReportResponse(val reportFiles: List<FileResponse>) : GausData {
    companion object Factory {
        /**
         * Parses [json] into a [ReportResponse], or returns null if it is not valid.
         */
        fun create(json: String): ReportResponse? {
            // Malformed JSON or a missing reportFiles field makes kotlinx.serialization throw an
            // IllegalArgumentException subclass, caught here to return null; other exceptions
            // still propagate.
            return try {
                GausData.json().decodeFromString<ReportResponse>(json)
            } catch (ex: IllegalArgumentException) {
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                // Callers get null, never a partial object, when parsing fails.
                null
            }
        }
    }

    override fun jsonStringify(): String {
        return json().encodeToString(this)
    }
}
