/*
 * Implements GausHttpClientFactory by returning the JVM HttpConnection as the GausHttpClient
 * implementation, with no pooling or reuse of connections.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.internal.connection.jvm.HttpConnection

class GausHttpClientFactoryImpl: GausHttpClientFactory {
    override fun createHttpClient(): GausHttpClient {
        // Every call returns a new HttpConnection instance.
        return HttpConnection()
    }
}
