/*
 * Wraps each GausClient call in runBlocking so callers without coroutines can use it. Each method
 * holds the calling thread until the wrapped call ends, then returns that call's result.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausReport
import com.draratro.gaus.client.internal.Experimental
import kotlinx.coroutines.runBlocking

/**
 * Blocking wrapper of GausClient
 */
class GausClientBlocking(val gausClient: GausClient) {

    fun doCheckForUpdate() = runBlocking {
        gausClient.doCheckForUpdate()
    }

    fun doReport(report: GausReport) = runBlocking {
        gausClient.doReport(report)
    }

    @Experimental
    fun connectWebSocket() = runBlocking {
        gausClient.connectWebSocket()
    }

    @Experimental
    fun closeWebSocket() = runBlocking {
        gausClient.closeWebSocket()
    }

    @Experimental
    fun doDownloadPackage(updateType: String, resultFile: String) = runBlocking {
        gausClient.doDownloadPackage(updateType, resultFile)
    }

    /**
     * Only this wrapper states its return type (String); the others infer it from the wrapped
     * call.
     */
    @Experimental
    fun doAuthenticate(): String = runBlocking {
        gausClient.doAuthenticate()
    }
}
