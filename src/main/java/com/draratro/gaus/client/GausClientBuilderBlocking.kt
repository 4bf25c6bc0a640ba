package com.draratro.gaus.client

import kotlinx.coroutines.runBlocking

/**
 * Builds a new [GausClientBlocking] synchronously
 */
fun GausClientBuilder.buildBlocking(): GausClientBlocking = runBlocking {
    // runBlocking blocks the calling thread until the suspend build finishes, so avoid calling
    // this from a coroutine.
    GausClientBlocking(build())
}

/**
 * Builds a new [GausRegisterClientBlocking] synchronously
 */
fun GausRegisterClientBuilder.buildBlocking(): GausRegisterClientBlocking = runBlocking {
    GausRegisterClientBlocking(build())
}
