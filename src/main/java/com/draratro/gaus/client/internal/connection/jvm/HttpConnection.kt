/*
 * Sends a GausHttpCommand over a connection from managerInterface and turns the outcome into a
 * GausHttpResult. Encoded parameters are appended to the URL when any exist, and headers are
 * copied. POST and PUT requests write either the string body or a file's bytes. A 200 response is
 * read as a string or streamed to resultFile, depending on readResponseBody. Two response headers
 * are then copied. Exceptions caught by the outer handler become a result with code 0 instead of
 * propagating.
 */
package com.draratro.gaus.client.internal.connection.jvm

import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.exceptions.GausRetryAndBackoffException
import com.draratro.gaus.client.internal.connection.GausHttpClient
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.io.use

class HttpConnection : GausHttpClient {
    /**
     * Public var: replacing it changes where every later send gets its connection.
     */
    var managerInterface: ConnectionManagerInterface = ConnectionManager()

    override suspend fun send(httpCommand: GausHttpCommand): GausHttpResult {
        var httpResult: GausHttpResult

        try {
            // The url is concatenated directly with the output of getUrlParameters; no separator
            // is added here.
            val url: URL = if (httpCommand.parameters != null && httpCommand.parameters.parameters.isNotEmpty()) {
                URL(httpCommand.url + httpCommand.parameters.getUrlParameters())
            } else {
                URL(httpCommand.url)
            }

            // use closes the connection, and so disconnects it, on normal exit and on exceptions.
            managerInterface.createConnection(url).use { connection ->
                connection.setRequestMethod(httpCommand.method.name)
                // Each header becomes a request property; setting the same name again replaces the
                // earlier value.
                for ((name, value) in httpCommand.headers.headers) {
                    connection.setRequestProperty(name, value)
                }

                // Only POST and PUT send a body; other methods ignore body and filePath.
                if (httpCommand.method == GausHttpCommand.METHOD.POST || httpCommand.method == GausHttpCommand.METHOD.PUT) {
                    connection.setDoOutput(true)
                    val dataOutputStream = DataOutputStream(connection.getOutputStream())
                    val body = httpCommand.body
                    val filePath = httpCommand.filePath

                    dataOutputStream.use {
                        // body takes priority over filePath when both are set; with neither, the
                        // output stream is opened and closed with nothing written.
                        if (body != null) {
                            it.write(body.toByteArray(StandardCharsets.UTF_8))
                        } else if (filePath != null) {
                            try {
                                FileInputStream(filePath).use { fileInputStream ->
                                    val buffer = ByteArray(BUFFER_SIZE)
                                    var bytesRead: Int
                                    // read returns -1 at end of file; each write sends only
                                    // bytesRead bytes, because the last chunk is usually shorter
                                    // than 1024.
                                    while ((fileInputStream.read(buffer).also { bytesRead = it }) != -1) {
                                        it.write(buffer, 0, bytesRead)
                                    }
                                }
                            } catch (e: IOException) {
                                // Any IOException in the copy loop, from the file read or the
                                // network write, is rethrown with the original exception kept as
                                // its cause.
                                throw GausRetryAndBackoffException(e.message, e)
                            }
                        }
                    }
                }

                // Only 200 counts as success for reading the body; other statuses return the code
                // with no body.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    val resultString = StringBuilder()
                    // Any readResponseBody value other than AS_STRING or AS_FILE leaves the body
                    // unread and resultString empty.
                    if (httpCommand.readResponseBody === GausHttpCommand.RESPONSEBODY.AS_STRING) {
                        val inputStream = InputStreamReader(
                            connection.getInputStream(),
                            StandardCharsets.UTF_8
                        )
                        val buffer = BufferedReader(inputStream)
                        buffer.use {
                            // Read whole, line breaks kept, so the body matches its signed hash.
                            resultString.append(it.readText())
                        }
                    } else if (httpCommand.readResponseBody === GausHttpCommand.RESPONSEBODY.AS_FILE) {
                        // AS_FILE requires resultFile; if it is null, requireNotNull throws
                        // IllegalArgumentException, which the outer catch turns into a code 0
                        // result.
                        connection.getInputStream().use { input ->
                            File(requireNotNull(httpCommand.resultFile)).outputStream().use { input.copyTo(it) }
                        }
                    }
                    // An empty resultString becomes null, so AS_FILE reads and empty bodies both
                    // report no body text.
                    httpResult = GausHttpResult(
                        connection.getResponseCode(),
                        resultString.toString().ifEmpty { null },
                        true,
                        null,
                        GausHttpHeaders()
                    )
                } else {
                    httpResult = GausHttpResult(connection.getResponseCode(), null, true, null, GausHttpHeaders())
                }
                // Only these two response headers are copied into the result.
                // They are read whatever the status, so a signed answer other than 200 validates too.
                for (headerKey in arrayOf("x-gaus-jwt", "ETag")) {
                    connection.getHeaderField(headerKey)?.let { headerValue ->
                        httpResult.headers.addHeader(headerKey, headerValue)
                    }
                }
            }
        } catch (exception: Exception) {
            // Code 0 and false mark a failure anywhere above, including after a response arrived;
            // the message and the exception are passed along.
            httpResult = GausHttpResult(0, null, false, exception.message, GausHttpHeaders(), exception)
        }

        return httpResult
    }

    companion object {
        /**
         * Chunk size for file uploads only; it places no limit on file size.
         */
        private const val BUFFER_SIZE = 1024
    }
}
