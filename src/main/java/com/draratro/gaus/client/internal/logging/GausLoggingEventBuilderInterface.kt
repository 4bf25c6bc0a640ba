/*
 * Fluent contract shared by the real and no-op builders: each setter returns a builder to chain
 * on, and log() ends the chain.
 */
package com.draratro.gaus.client.internal.logging

interface GausLoggingEventBuilderInterface {
    fun setCause(cause: Throwable?): GausLoggingEventBuilderInterface
    fun addArgument(p: Any?): GausLoggingEventBuilderInterface
    fun setMessage(message: String?): GausLoggingEventBuilderInterface
    fun log()
    fun log(message: String?)
}
