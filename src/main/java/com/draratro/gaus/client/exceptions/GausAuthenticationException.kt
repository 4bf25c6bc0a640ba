package com.draratro.gaus.client.exceptions

/**
 * This exception is thrown when there is an error within the authentication process of [Gaus] API.
 */
class GausAuthenticationException(message: String?) : GausRuntimeException(message)
