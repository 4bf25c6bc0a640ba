/*
 * Declares a suspending transport that executes one GausHttpCommand and returns its
 * GausHttpResult.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpResult

interface GausHttpClient {
    suspend fun send(httpCommand: GausHttpCommand): GausHttpResult
}
