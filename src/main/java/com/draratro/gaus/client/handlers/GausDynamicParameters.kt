package com.draratro.gaus.client.handlers

/**
 * Handles additional dynamic parameter that is going to be sent to the API while device's
 * registration
 */
interface GausDynamicParameters {

    /**
     * Called by [Gaus] to retrieve dynamic parameters
     *
     * @return device's dynamic parameters (non-indexed) in a Map format
     */
    suspend fun dynamicParameters(): Map<String, List<String>>
}
