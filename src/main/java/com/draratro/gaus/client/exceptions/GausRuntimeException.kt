package com.draratro.gaus.client.exceptions

/**
 * This exception is used as base exception for all [Gaus] exception.
 */
abstract class GausRuntimeException : RuntimeException {
    /**
     * This is the unchecked base for every Gaus exception, so callers need not declare them.
     */
    constructor(message: String?) : super(message)
    constructor(message: String?, t: Throwable?) : super(message, t)
}
