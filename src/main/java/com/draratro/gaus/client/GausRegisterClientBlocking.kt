/*
 * Lets non-coroutine callers register by blocking the current thread until
 * GausRegisterClient.register completes.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausDeviceConfiguration

import kotlinx.coroutines.runBlocking

class GausRegisterClientBlocking(
    val client : GausRegisterClient) {
    fun register(): GausDeviceConfiguration {
        return runBlocking {
            client.register()
        }
    }
}
