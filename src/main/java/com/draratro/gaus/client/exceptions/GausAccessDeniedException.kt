package com.draratro.gaus.client.exceptions

/**
 * This exception is thrown when credentials used by [Gaus] to authenticate are not permitted to
 * use API.
 */
class GausAccessDeniedException : GausRuntimeException {
    /**
     * The no-argument form supplies a fixed credential-check message instead of a null message.
     */
    constructor() : super("Failed to authenticate. Please check your credentials")
    constructor(message: String?) : super(message)
}
