/*
 * Forwards a GausLoggingEvent to SLF4J by opening a builder for the matching level on the prefixed
 * logger, then setting the cause, message and arguments before logging. SLF4J's own level
 * configuration still applies after the threshold checked by GausLogger.
 */
package com.draratro.gaus.client.internal.logging

import org.slf4j.LoggerFactory
import org.slf4j.spi.LoggingEventBuilder
import com.draratro.gaus.client.data.GausLogLevel

object GausSlf4j {
    fun log(loggingEvent: GausLoggingEvent) {
        // With the name "net", the logger is "com.draratro.gaus.client.net".
        val logger = LoggerFactory.getLogger("com.draratro.gaus.client." + loggingEvent.name)
        val builder: LoggingEventBuilder? = when (loggingEvent.level) {
            GausLogLevel.TRACE -> logger.atTrace()
            GausLogLevel.DEBUG -> logger.atDebug()
            GausLogLevel.INFO -> logger.atInfo()
            GausLogLevel.WARNING -> logger.atWarn()
            GausLogLevel.ERROR -> logger.atError()
        }

        if (builder != null) {
            if (loggingEvent.throwable != null) {
                builder.setCause(loggingEvent.throwable)
            }
            builder.setMessage(loggingEvent.message)
            // Arguments fill the message's {} placeholders in list order.
            for (argument in loggingEvent.arguments) {
                builder.addArgument(argument)
            }
            builder.log()
        }

    }
}
