/*
 * Keeps one authenticated device session. A stored session is returned while its token is still
 * valid; otherwise the device authenticates against the server's /authenticate endpoint,
 * re-registers once if the server answers Unprocessable Content, and stores the new session. Every
 * read and write of the session storage runs under sessionMutex, which lives in the companion
 * object and so is shared by all instances. Storage is the SessionStorage passed in, or an
 * in-memory fallback when none is given. A failed authentication resets the stored session, and
 * errors come back to the caller as access-denied or retry-and-backoff exceptions.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausClient
import com.draratro.gaus.client.GausRegisterClient
import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausDeviceSession
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.data.GausSessionRepository
import com.draratro.gaus.client.exceptions.GausAccessDeniedException
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.exceptions.GausRetryAndBackoffException
import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.internal.Jwt
import com.draratro.gaus.client.internal.withReentrantLock
import com.draratro.gaus.client.internal.crypto.GausJwtValidation
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.storage.SessionStorage

import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal class GausSessionManager(
    private val httpClientManager: GausHttpClientFactory,
    sessionStorage: SessionStorage?
) {

    /**
     * Fallback used when no storage is supplied; its contents exist only in this object's memory.
     * It has no locking of its own and depends on callers holding sessionMutex.
     */
    private class DefaultInMemorySessionStorage : SessionStorage() {
        var repository: GausSessionRepository? = null

        override suspend fun write(repository: GausSessionRepository) {
            this.repository = repository
        }

        override suspend fun read(): GausSessionRepository? {
            return repository
        }
    }

    companion object {
        private val logger = GausLoggerFactory.getLogger("GausSessionManager")
        /**
         * Being in the companion, this lock orders access across every GausSessionManager, even
         * ones built with different storages.
         */
        private val sessionMutex = Mutex()
    }

    private val sessionStorage: SessionStorage = sessionStorage ?: DefaultInMemorySessionStorage()

    suspend fun getValidSession(
        clientConfiguration: GausClientConfiguration,
        headers: GausHttpHeaders,
        context: GausContext
    ): GausClient.SessionReturn {
        logger.atDebug().log("get-session: start")
        // The whole read, authenticate and store sequence runs under the lock, so a concurrent
        // caller waits and then finds the session the first caller stored instead of
        // authenticating again.
        return sessionMutex.withReentrantLock {
            getValidSessionBlock(clientConfiguration, headers, context)
        }
    }

    /**
     * Get a valid session
     */
    private suspend fun getValidSessionBlock(
        clientConfiguration: GausClientConfiguration,
        headers: GausHttpHeaders,
        context: GausContext,
    ): GausClient.SessionReturn = try {
        // Shadowed so it can be replaced after re-registration; the returned SessionReturn then
        // carries the configuration that was actually used to authenticate.
        var clientConfiguration = clientConfiguration
        val sessionRepository: GausSessionRepository = sessionStorage.read() ?: GausSessionRepository()
        var session: GausDeviceSession? = sessionRepository.deviceSession
        // A missing token means authentication is needed, and so does any token that isValidToken
        // rejects, including one that fails to parse.
        val hasValidToken: Boolean = (session?.token != null && isValidToken(sessionRepository, session))
        if (!hasValidToken) {
            var result: GausHttpResult = doAuthenticate(clientConfiguration, headers)
            val responseCode: Int = result.responseCode
            // Only HTTP OK and Unprocessable Content go on. Any other status resets storage, and
            // then 401 becomes access denied while every other status becomes retry-and-backoff.
            if (!result.hasSuccessWithHttpOk() && !result.hasSuccessWithUnprocessableContent()) {
                logger.atDebug().setMessage("Failed with: {}").addArgument(result.toString()).log()
                // Storing a null session makes the next call authenticate again.
                sessionStorage.write(GausSessionRepository(null, Clock.System.now().epochSeconds))
                if (responseCode == GausHttpResult.HTTP_UNAUTHORIZED) {
                    throw GausAccessDeniedException("Failed to authenticate Device")
                }
                throw GausRetryAndBackoffException("Failed to authenticate, reset the session", result)
            }
            // Re-registration happens at most once per call. The second attempt is accepted only
            // with HTTP OK, so a repeated Unprocessable Content also ends in retry-and-backoff.
            if (result.hasSuccessWithUnprocessableContent()) {

                // Authenticate answered with Unprocessable Content: re-register first
                logger.atWarn().setMessage("Received Unprocessable Content").log()
                GausRegisterClient.reregister(context)

                // Read the new client configuration
                clientConfiguration = context.clientConfigurationStorage.read()
                    ?: throw GausConfigurationException("Failed to read config after re-register")

                // Try to authenticate again. If the situation does not change, do not retry.
                result = doAuthenticate(clientConfiguration, headers)
                if (!result.hasSuccessWithHttpOk()) {
                    logger.atDebug().setMessage("Failed with: {}").addArgument(result.toString()).log()
                    throw GausRetryAndBackoffException("Failed to authenticate after Unprocessable Content")
                }
            }
            // At this point the session is not on the storage.
            session = GausDeviceSession.Factory.create(result.body!!)
            if (session == null) {
                throw IllegalArgumentException("Failed to decode json " + result.body)
            }
            // The client clock at the moment of storing becomes the session start time, which
            // isValidToken uses as the base for token expiry.
            val newRepository =
                GausSessionRepository(session, Clock.System.now().epochSeconds)
            sessionStorage.write(newRepository)
        }
        logger.atDebug().log("get-session: end")
        session ?: throw GausConfigurationException("Failed to authenticate, session not stored.")
        GausClient.SessionReturn(session, clientConfiguration)
    } catch (retry: GausRetryAndBackoffException) {
        logger.atError().setMessage("get-session: Failed to authenticate").setCause(retry).log()
        throw retry
    } catch (denied: GausAccessDeniedException) {
        logger.atError()
            .setMessage("get-session: Failed to authenticate, access denied")
            .setCause(denied).log()
        throw denied
    } catch (e: Exception) {
        logger.atError().setMessage("get-session: Failed to authenticate").setCause(e).log()
        throw GausRetryAndBackoffException("Authenticate error: " + e.message, e)
    }

    internal suspend fun doAuthenticate(
        clientConfiguration: GausClientConfiguration,
        headers: GausHttpHeaders
    ): GausHttpResult {
        // For example, a serverUrl ending in /api gives a URL ending in /api/authenticate; the
        // serverUrl must not end with a slash, or the path gets a double slash.
        val authUrl = clientConfiguration.serverUrl + "/authenticate"
        val deviceConfiguration = clientConfiguration.deviceConfiguration
        val deviceAuthParametersStr = deviceConfiguration?.deviceAuthParameters?.jsonStringify()
        // If the device configuration or its parameters are null, the template inserts the text
        // null, giving a body whose deviceAuthParameters value is null.
        val body = "{ \"deviceAuthParameters\": $deviceAuthParametersStr}"
        logger.atDebug()
            .setMessage("get-session: authenticate access key: {}")
            .addArgument(clientConfiguration.deviceConfiguration?.deviceAuthParameters?.accessKey)
            .log()

        // These headers are added to the caller's object, and the same object is passed again on
        // the attempt made after re-registration.
        headers.addHeader("accept", "json")
        headers.addHeader("Content-Type", "application/json")

        val command = GausHttpCommand(
            method = GausHttpCommand.METHOD.POST,
            url = authUrl,
            headers = headers,
            body = body,
            responseBody = GausHttpCommand.RESPONSEBODY.AS_STRING
        )

        logger.atDebug()
            .setMessage("get-session: http request (no body): {}")
            .addArgument(command.toString(false)).log()

        // A new HTTP client is created for each authentication request.
        val httpResult: GausHttpResult = httpClientManager.createHttpClient().send(command)

        logger.atDebug()
            .setMessage("get-session: http result (no body): {}")
            .addArgument(httpResult.toString(false)).log()

        // Signature checking is done only for the two statuses the caller accepts; other responses
        // are returned unchecked and rejected by the caller. The response body, the x-gaus-jwt
        // header, the status and the request nonce are passed to the validator, and anything it
        // throws reaches the caller's handler.
        if (clientConfiguration.usePublicKeyValidation()) {
            if (httpResult.hasSuccessWithHttpOk() || httpResult.hasSuccessWithUnprocessableContent()) {
                logger.atDebug().log("get-session: Validate signing of authentication")
                val clientPublicKey = clientConfiguration.clientPublicKey
                    ?: throw GausConfigurationException("The code already checked the null point")
                GausJwtValidation.validateResponseWithPublicKey(
                    responseBody = httpResult.body,
                    responseJwt = httpResult.headers.getHeaderValue("x-gaus-jwt"),
                    publicKeyValidation = clientPublicKey,
                    responseStatusCode = httpResult.responseCode,
                    responseETag = null,
                    nonce = headers.nonce
                )
            }
        }
        return httpResult
    }

    /**
     * A token is valid only while the current time is in the range from the session start time up
     * to, but not including, the expiry time that the token payload gives relative to that start.
     * For example, with a start at 1000 and an expiry at 4600, a time of 2000 is valid, and 900 is
     * invalid because the client clock moved back.
     */
    internal fun isValidToken(
        sessionRepository: GausSessionRepository,
        session: GausDeviceSession
    ): Boolean {
        val sessionStartTime = Instant.fromEpochSeconds(
            sessionRepository.sessionStartClientTime
        )

        return try {
            val tokenExpireTime = Jwt.create(session.token!!)
                .jwtPayload.getTokenExpireTime(sessionStartTime)

            val currentTime = Clock.System.now()

            if (currentTime >= sessionStartTime && currentTime < tokenExpireTime) {
                logger.atDebug().setMessage(
                    "get-session: valid session found, currentTime: {} expire time: {}"
                ).addArgument(currentTime)
                    .addArgument(tokenExpireTime)
                    .log()
                true
            } else {
                logger.atDebug()
                    .setMessage("get-session: token has expired currentTime={} expireTime={}")
                    .addArgument(currentTime)
                    .addArgument(tokenExpireTime)
                    .log()
                false
            }
        } catch (e: Exception) {
            logger.atError().setMessage("get-session: Exception in isValidToken").setCause(e).log()
            false
        }
    }

    //store sessionToken null.
    suspend fun clearSessionToken() {
        logger.atDebug().setMessage("clear-session: start").log()
        // Runs under the same lock as getValidSession, so a clear cannot fall between its read and
        // its write.
        sessionMutex.withReentrantLock {
            val sessionRepository = sessionStorage.read()
            // When nothing is stored, nothing is written.
            if (sessionRepository != null) {
                val newSessionRepository = GausSessionRepository(
                    deviceSession = null,
                    sessionStartClientTime = Clock.System.now().epochSeconds
                )
                sessionStorage.write(newSessionRepository)
            }
            // Returns Unit explicitly so the lock block does not pass on the value of the if
            // expression.
            Unit
        }
        logger.atDebug().setMessage("clear-session: end").log()
    }
}
