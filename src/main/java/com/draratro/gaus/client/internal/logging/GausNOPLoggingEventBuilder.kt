/*
 * Discards every call: the setters return the one shared instance, and both log() variants return
 * at once. The private constructor keeps SINGLETON the only instance, so a disabled level
 * allocates nothing.
 */
package com.draratro.gaus.client.internal.logging

class GausNOPLoggingEventBuilder private constructor(): GausLoggingEventBuilderInterface {
    companion object {
        val SINGLETON = GausNOPLoggingEventBuilder()
    }

    override fun setCause(cause: Throwable?): GausLoggingEventBuilderInterface {
        return SINGLETON
    }

    override fun addArgument(p: Any?): GausLoggingEventBuilderInterface {
        return SINGLETON
    }

    override fun setMessage(message: String?): GausLoggingEventBuilderInterface {
        return SINGLETON
    }

    override fun log() {
        return
    }

    override fun log(message: String?) {
        return
    }

}
