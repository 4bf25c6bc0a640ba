package com.draratro.gaus.client.handlers

import com.draratro.gaus.client.internal.connection.GausHttpClient

/**
 * Handles createHttpClient() that returns GausHttpClient.
 */
interface GausHttpClientFactory {

    /**
     * Implementations decide whether each call returns a new client or a shared one.
     */
    fun createHttpClient(): GausHttpClient
}
