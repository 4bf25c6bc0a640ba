package com.draratro.gaus.client.exceptions

import com.draratro.gaus.client.data.GausHttpResult

/**
 * This exception is thrown when a retry with backoff wait is needed. The message carries the
 * HTTP status code of [httpResult].
 */
class GausRetryAndBackoffException(
    message: String?,
    val httpResult: GausHttpResult = GausHttpResult.HTTP_RESULT_FAILED,
    e: Throwable? = null
) : GausRuntimeException(message + " statusCode=${httpResult.responseCode}", e) {
    /**
     * Every form appends " statusCode=<code>" to the message, and a null message becomes the text
     * "null".
     */
    constructor(message: String, httpResult: GausHttpResult) : this(
        message,
        httpResult,
        null
    )

    /**
     * The cause-only form reports the response code of HTTP_RESULT_FAILED.
     */
    constructor(message: String?, e: Throwable?) : this(message, GausHttpResult.HTTP_RESULT_FAILED, e)
}
