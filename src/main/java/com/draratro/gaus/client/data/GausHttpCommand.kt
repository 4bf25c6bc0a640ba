package com.draratro.gaus.client.data

/**
 * One HTTP request for a [com.draratro.gaus.client.internal.connection.GausHttpClient]: the body
 * is sent from [body] or, when that is null, from the file at [filePath]; a 200 answer is read as
 * [readResponseBody] says, into [resultFile] when that is [RESPONSEBODY.AS_FILE].
 */
class GausHttpCommand(
    val method: METHOD,
    val url: String,
    val parameters: GausParameters? = null,
    val headers: GausHttpHeaders = GausHttpHeaders(),
    val body: String? = null,
    val filePath: String? = null,
    responseBody: RESPONSEBODY = RESPONSEBODY.AS_STRING,
    val resultFile: String? = null,
) {
    enum class METHOD { GET, POST, PUT }

    enum class RESPONSEBODY { AS_STRING, AS_FILE, NO_READ }

    /**
     * This is the constructor's responseBody under the name that connections read.
     */
    val readResponseBody: RESPONSEBODY = responseBody

    override fun toString(): String {
        // The default form prints the body. Use toString(false) where the body must not reach
        // logs.
        return toString(true)
    }

    /**
     * Pass false to leave the body out of log output.
     */
    fun toString(visibleBody: Boolean): String {
        // Only the body is left out; filePath and resultFile are still printed.
        val bodyPart = if (visibleBody) { ", body='$body'" } else { "" }

        return "GausHttpCommand{" +
                "method=$method" +
                ", url='$url'" +
                ", parameters=$parameters" +
                ", headers=$headers" +
                bodyPart +
                ", filePath='$filePath'" +
                ", readResponseBody=$readResponseBody" +
                ", resultFile='$resultFile'" +
                '}'
    }
}
