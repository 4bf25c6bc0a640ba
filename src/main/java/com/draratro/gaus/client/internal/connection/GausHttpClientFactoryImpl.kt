package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.internal.connection.jvm.HttpConnection

class GausHttpClientFactoryImpl: GausHttpClientFactory {
    override fun createHttpClient(): GausHttpClient {
        // Every call returns a new HttpConnection instance, and the cast makes it throw if
        // HttpConnection does not implement GausHttpClient.
        return HttpConnection() as GausHttpClient
    }
}
