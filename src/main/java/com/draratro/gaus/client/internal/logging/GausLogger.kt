/*
 * Hands out an event builder for each level, chosen by comparing that level with the global
 * threshold in GausLoggerManager. An enabled level gets a fresh GausLoggingEventBuilder carrying
 * this logger's name. A disabled level gets the shared no-op builder, so the calls chained on it,
 * and log(), do nothing.
 */
package com.draratro.gaus.client.internal.logging

import com.draratro.gaus.client.data.GausLogLevel

class GausLogger(val name: String) {

    /**
     * Reads the threshold on each call, so changing GausLoggerManager.logLevel also affects
     * loggers created earlier.
     */
    private fun enabled(log:GausLogLevel):Boolean {
        return log.level >= GausLoggerManager.logLevel.level
    }

    fun atDebug(): GausLoggingEventBuilderInterface {
        return if (enabled(GausLogLevel.DEBUG)) GausLoggingEventBuilder(name, GausLogLevel.DEBUG) else
            GausNOPLoggingEventBuilder.SINGLETON
    }

    fun atInfo(): GausLoggingEventBuilderInterface {
        return if (enabled(GausLogLevel.INFO)) GausLoggingEventBuilder(name, GausLogLevel.INFO) else
            GausNOPLoggingEventBuilder.SINGLETON
    }

    fun atWarn(): GausLoggingEventBuilderInterface {
        return if (enabled(GausLogLevel.WARNING)) GausLoggingEventBuilder(name, GausLogLevel.WARNING) else
            GausNOPLoggingEventBuilder.SINGLETON
    }

    fun atError(): GausLoggingEventBuilderInterface {
        return if (enabled(GausLogLevel.ERROR)) GausLoggingEventBuilder(name, GausLogLevel.ERROR) else
            GausNOPLoggingEventBuilder.SINGLETON
    }
}
