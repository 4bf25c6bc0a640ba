package com.draratro.gaus.client.exceptions

/**
 * This exception is thrown when the [Gaus] API is configured incorrectly.
 */
class GausConfigurationException : GausRuntimeException {
    constructor(message: String?) : super(message)
    /**
     * This form keeps the underlying cause so the original failure stays in the trace.
     */
    constructor(message: String?, t: Throwable?) : super(message, t)
}
