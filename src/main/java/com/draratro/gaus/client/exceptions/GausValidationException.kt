package com.draratro.gaus.client.exceptions

/**
 * This exception is thrown when there is an validation error with the request between [Gaus] and
 * API.
 */
class GausValidationException : GausRuntimeException {
    constructor(message: String?) : super(message)
    /**
     * This form keeps the causing throwable so the original failure stays in the trace.
     */
    constructor(message: String?, t: Throwable?) : super(message, t)
}
