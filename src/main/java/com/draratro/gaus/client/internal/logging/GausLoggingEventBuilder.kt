/*
 * Collects one event's cause, message and arguments, then on log() packs them into a
 * GausLoggingEvent and passes it to GausLoggerManager. Setters return this so calls can chain, and
 * testBuild() builds the same event without sending it.
 */
package com.draratro.gaus.client.internal.logging

import com.draratro.gaus.client.data.GausLogLevel

class GausLoggingEventBuilder(
    val name: String, private val logLevel: GausLogLevel
): GausLoggingEventBuilderInterface {
    private var throwable: Throwable? = null
    private val arguments = mutableListOf<Any?>()
    private var message: String? = null

    fun getMessage(): String? {
        return message
    }
    fun setMessageValue(message: String?) {
        this.message = message
    }

    /**
     * A null cause is ignored, so any cause set earlier stays.
     */
    override fun setCause(cause: Throwable?): GausLoggingEventBuilderInterface {
        if (cause != null) {
            throwable = cause
        }
        return this
    }

    override fun addArgument(p: Any?): GausLoggingEventBuilderInterface {
        // Null arguments are stored as empty strings.
        arguments.add(p ?: "")
        return this
    }

    override fun setMessage(message: String?): GausLoggingEventBuilderInterface {
        this.message = message
        return this
    }

    override fun log() {
        // A missing message becomes an empty string.
        GausLoggerManager.log(GausLoggingEvent(name, logLevel, (message?:""), throwable, arguments))
    }

    override fun log(message: String?) {
        GausLoggerManager.log(GausLoggingEvent(name, logLevel, (message?:""), throwable, arguments))
    }

    fun testBuild(): GausLoggingEvent {
        return GausLoggingEvent(name, logLevel, (message?:""), throwable, arguments)
    }

}
