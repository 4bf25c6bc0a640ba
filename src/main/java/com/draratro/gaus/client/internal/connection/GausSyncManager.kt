/*
 * Fetches a device's check-for-updates manifest over HTTP GET, optionally verifies its signature,
 * and returns it decoded together with its ETag. doCheckForUpdate serialises runs through a mutex
 * held in the companion object. checkForUpdate builds the URL from the configuration and session,
 * adds the accept and bearer headers, and sends the request through a client from the context. It
 * then branches: success is validated and decoded, not-modified gives null, and any other status
 * clears the session token and throws. Every failure leaves as GausRetryAndBackoffException.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausDeviceSession
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.data.GausParameters
import com.draratro.gaus.client.exceptions.GausRetryAndBackoffException
import com.draratro.gaus.client.internal.GausCheckForUpdateResponse
import com.draratro.gaus.client.internal.GausCheckForUpdateResponseWithEtag
import com.draratro.gaus.client.internal.withReentrantLock
import com.draratro.gaus.client.internal.crypto.GausJwtValidation
import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

import kotlinx.coroutines.sync.Mutex

/**
 * Class for handling sync-service.check-for-update
 */
internal class GausSyncManager(internal val context: GausContext) {
    internal companion object {
        internal val logger: GausLogger = GausLoggerFactory.getLogger("GausSyncManager")
        /**
         * Because it lives in the companion, this one mutex is shared by every GausSyncManager
         * instance, not just one.
         */
        private val checkForUpdateMutex = Mutex()

    }

    /**
     * Call check for update with locking to ensure only one caller is performing the call.
     */
    internal suspend fun doCheckForUpdate() {
        logger.atDebug().log("check-for-update start, waiting for lock")
        // Concurrent callers suspend here until the holder releases the lock, so runCheckForUpdate
        // is never run by two callers at once.
        checkForUpdateMutex.withReentrantLock {
            runCheckForUpdate()
        }
        logger.atDebug().log("check-for-update end")
    }

    /**
     * Query check-for-updates
     */
    internal suspend fun checkForUpdate(
        clientConfiguration: GausClientConfiguration,
        parameters: GausParameters,
        basicHttpHeaders: GausHttpHeaders,
        session: GausDeviceSession?,
        publicKeyValidation: GausClientPublicKey?
    ): GausCheckForUpdateResponseWithEtag? {
        try {
            // A null session makes session!! throw, which the generic catch below turns into
            // GausRetryAndBackoffException; with a session the path is
            // serverUrl/device/productGUID/deviceGUID/check-for-updates.
            val path =
                "${clientConfiguration.serverUrl}/device/${session!!.productGUID}/${session.deviceGUID}/check-for-updates"

            // Make sure the HTTP headers are set with the right content-type and auth-token to make the request.
            basicHttpHeaders.addHeader("accept", "json")
            // These headers are added to the caller's own headers object, so they remain on it
            // after this call returns.
            basicHttpHeaders.addHeader("Authorization", "Bearer ${session.token}")

            val httpCommand = GausHttpCommand(
                GausHttpCommand.METHOD.GET,
                path,
                parameters,
                basicHttpHeaders,
                null,
                null,
                GausHttpCommand.RESPONSEBODY.AS_STRING,
                null
            )
            logger.atDebug().setMessage("check-for-update http request: {}")
                .addArgument(httpCommand.toString()).log()
            // A fresh client is created for each check rather than kept on this manager.
            val httpClient = context.httpClientManager.createHttpClient()
            val httpResult = httpClient.send(httpCommand)
            logger.atDebug().setMessage("check-for-update http result: {}")
                .addArgument(httpResult.toString()).log()
            val checkForUpdateResponse: GausCheckForUpdateResponse?
            val responseCode = httpResult.responseCode
            if (httpResult.hasSuccessWithHttpOk()) {
                if (publicKeyValidation != null) {
                    logger.atDebug()
                        .log("Validate signing of check-for-update manifest")
                    // Validation runs only when a public key is supplied, and it checks the body
                    // against the x-gaus-jwt header, the response code, the ETag and the request
                    // nonce; anything it throws is wrapped by the generic catch.
                    GausJwtValidation.validateResponseWithPublicKey(
                        httpResult.body,
                        httpResult.headers.getHeaderValue("x-gaus-jwt"),
                        publicKeyValidation,
                        responseCode,
                        httpResult.headers.getHeaderValue("ETag"),
                        basicHttpHeaders.nonce
                    )
                }
                // A null body fails on the !! and an undecodable one throws
                // IllegalArgumentException, and both end up wrapped as a retry exception below.
                checkForUpdateResponse =
                    GausCheckForUpdateResponse.create(httpResult.body!!)
                        ?: throw IllegalArgumentException("Failed to decode json ${httpResult.body}")
            } else {
                if (responseCode == GausHttpResult.HTTP_NOT_MODIFIED) {
                    logger.atDebug().log(
                        "check-for-update returned: not modified"
                    )
                    // Null tells the caller the manifest is unchanged, and no body is decoded or
                    // validated.
                    return null
                } else {
                    // Any other non-success response drops the session token before the retry
                    // exception is thrown.
                    context.sessionManager.clearSessionToken()
                    throw GausRetryAndBackoffException(
                        "Failed to check-for-update: $path",
                        httpResult
                    )
                }
            }
            val responseWithEtag = GausCheckForUpdateResponseWithEtag(
                httpResult.headers.getHeaderValue("ETag"),
                checkForUpdateResponse
            )
            logger.atDebug().setMessage("check-for-update returned: OK, body: {}")
                .addArgument(responseWithEtag.jsonStringify()).log()
            return responseWithEtag
        } catch (e: GausRetryAndBackoffException) {
            logger.atError().setMessage("Failed to check-for-update").setCause(e).log()
            // The exception is rethrown unchanged so that it is not wrapped a second time by the
            // generic catch below.
            throw e
        } catch (e: Exception) {
            logger.atError().setMessage("Failed to check-for-update unknown").setCause(e).log()
            // Wrapping here means callers only ever see GausRetryAndBackoffException, whatever the
            // underlying failure was.
            throw GausRetryAndBackoffException("CheckForUpdate error: ${e.message}", e)
        }
    }
}
