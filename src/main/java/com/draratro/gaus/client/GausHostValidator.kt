/*
 * Returns the first server URL in list order whose /authenticate response passes a signed check
 * against the given public key. For each URL it builds headers with the key id and a fresh nonce,
 * sends a GET through a new HTTP client and logs the command and result. A failed send, a non-OK
 * status, a null body, a missing JWT header or a rejected JWT makes that URL invalid, and the loop
 * moves on to the next one.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.exceptions.GausValidationException
import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.internal.connection.GausHttpClientFactoryImpl
import com.draratro.gaus.client.internal.crypto.GausJwtValidation
import com.draratro.gaus.client.internal.crypto.GausNonceGenerator
import com.draratro.gaus.client.internal.crypto.GausNonceGeneratorInterface
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * Validates hosts.
 */
object GausHostValidator {
    private val logger = GausLoggerFactory.getLogger("GausHostValidator")

    /**
     * Validate hosts.
     *
     * @return the first valid host in the list, or null if no host is valid
     */
    suspend fun validate(
        serverUrls: List<String>,
        publicKey: GausClientPublicKey,
        httpClientFactory: GausHttpClientFactory = GausHttpClientFactoryImpl(),
        nonceGenerator: GausNonceGeneratorInterface = GausNonceGenerator()
    ): String? {
        for (serverUrl in serverUrls) {
            val headers =
                GausHttpHeaders().apply {
                    addHeader("Accept", "application/json")
                    // A null kid throws here, outside the try, so it ends the whole call instead
                    // of skipping this URL.
                    addHeader("x-gaus-kid", publicKey.kid!!)
                    // Each URL gets its own nonce, and headers.nonce is later passed to
                    // validation, tying the response to this request.
                    addHeader("x-gaus-nonce", nonceGenerator.generateNonce())
                }
            val command =
                GausHttpCommand(
                    GausHttpCommand.METHOD.GET,
                    "${serverUrl}/authenticate",
                    null,
                    headers,
                    null,
                    null,
                    GausHttpCommand.RESPONSEBODY.AS_STRING,
                    null
                )
            logger.atDebug().setMessage("validating: {}").addArgument(command.toString()).log()

            val httpClient = httpClientFactory.createHttpClient()
            val httpResult = httpClient.send(command)

            logger.atDebug().setMessage("result: {}").addArgument(httpResult.toString()).log()

            val valid: Boolean =
                if (!httpResult.success || httpResult.responseCode != GausHttpResult.HTTP_OK || httpResult.body == null) {
                    false
                } else {
                    try {
                        val gausJwt =
                            httpResult.headers.getHeaderValue(GausHttpHeaders.X_GAUS_JWT)
                                ?: throw GausValidationException(
                                    "Missing ${GausHttpHeaders.X_GAUS_JWT} in the response"
                                )
                        GausJwtValidation.validateResponseWithPublicKey(
                            httpResult.body,
                            gausJwt,
                            publicKey,
                            httpResult.responseCode,
                            null,
                            headers.nonce
                        )
                        true
                    } catch (e: Exception) {
                        logger.atWarn().setCause(e).log("Failed to validate host: $serverUrl")
                        false
                    }
                }

            if (valid) {
                return serverUrl
            }
        }
        // Also returned for an empty list.
        return null
    }
}
