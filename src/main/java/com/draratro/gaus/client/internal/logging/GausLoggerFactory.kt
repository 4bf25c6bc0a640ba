/*
 * Creates a new GausLogger on each call; nothing is cached or reused.
 */
package com.draratro.gaus.client.internal.logging

object GausLoggerFactory {
    fun getLogger(name: String): GausLogger {
        return GausLogger(name)
    }
}
