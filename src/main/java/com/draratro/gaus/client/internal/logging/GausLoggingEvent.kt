package com.draratro.gaus.client.internal.logging

import com.draratro.gaus.client.data.GausLogLevel

/**
 * The name is later prefixed with "com.draratro.gaus.client." to select the SLF4J logger.
 */
data class GausLoggingEvent(val name:String, val level: GausLogLevel,
                       val message:String, val throwable: Throwable?,
                       val arguments:List<Any?>)
