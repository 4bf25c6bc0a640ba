/*
 * Carries the outcome of an HTTP exchange: status code, body, headers, and an error message with
 * its cause. The success flag and status code are separate fields, so the has… checks require both
 * to match.
 */
package com.draratro.gaus.client.data

data class GausHttpResult (
    val responseCode: Int = 0,
    val body: String? = null,
    val success: Boolean = true,
    val errorMessage: String? = null,
    val headers: GausHttpHeaders = GausHttpHeaders(),
    val cause: Throwable? = null
) {
    companion object {
        const val HTTP_NOT_MODIFIED = 304
        const val HTTP_UNAUTHORIZED = 401
        const val HTTP_UNPROCESSABLE_CONTENT = 422
        const val HTTP_OK = 200

        /**
         * One shared failure instance with responseCode 0, no body and empty headers.
         */
        val HTTP_RESULT_FAILED = GausHttpResult(success = false)
    }

    fun hasSuccessWithHttpOk(): Boolean {
        return success && responseCode == HTTP_OK
    }

    fun hasSuccessWithUnprocessableContent(): Boolean {
        return success && responseCode == HTTP_UNPROCESSABLE_CONTENT
    }

    override fun toString(): String {
        return toString(true)
    }

    /**
     * Passing false omits the body, so for a 200 with no error the text reads
     * GausHttpResult{responseCode=200, success=true, errorMessage='null', headers=…}; the
     * no-argument toString always includes the body.
     */
    fun toString(visibleBody: Boolean): String {
        val bodyPart = if (visibleBody) { ", body='$body'" } else { "" }

        return "GausHttpResult{" +
                "responseCode=$responseCode" +
                bodyPart +
                ", success=$success" +
                ", errorMessage='$errorMessage'" +
                ", headers=$headers" +
                '}'
    }
}
