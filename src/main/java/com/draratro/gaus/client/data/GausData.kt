package com.draratro.gaus.client.data

import kotlinx.serialization.json.Json

/**
 * A data class that serializes itself to JSON with the shared [Json] configuration.
 */
interface GausData {
    fun jsonStringify(): String

    /**
     * The default implementation returns the shared instance, so every data class reads and writes
     * JSON with the same settings.
     */
    fun json(): Json = GausData.json()

    companion object {
        /**
         * Server answers may carry more keys than the classes; defaults are written so that a
         * stored or sent object is complete.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun json(): Json = json
    }
}
