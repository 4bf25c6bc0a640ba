/*
 * Holds the global level threshold, DEBUG by default, and passes each event to GausSlf4j.
 */
package com.draratro.gaus.client.internal.logging

import com.draratro.gaus.client.data.GausLogLevel

object GausLoggerManager {
    var logLevel: GausLogLevel = GausLogLevel.DEBUG
    fun log(event: GausLoggingEvent) {
        GausSlf4j.log(event)
    }
}
