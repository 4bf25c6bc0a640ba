package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausClient
import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausDeviceSession
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.data.GausSessionRepository
import com.draratro.gaus.client.exceptions.GausConfigurationException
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
         * The mutex lives in the companion object, so every manager instance in the process
         * serialises session access together, even with different storages.
         */
        private val sessionMutex = Mutex()
    }

    /**
     * Without a supplied storage, sessions live only in this instance's memory and are lost when
     * it is discarded.
     */
    private val sessionStorage: SessionStorage = sessionStorage ?: DefaultInMemorySessionStorage()

    suspend fun getValidSession(
        clientConfiguration: GausClientConfiguration,
        headers: GausHttpHeaders,
        context: GausContext
    ): GausClient.SessionReturn {
        logger.atDebug().log("get-session: start")
        // The lock is reentrant so that the session block can call back into locked methods such
        // as clearSessionToken without deadlocking on the same mutex.
        return withReentrantLock(
            sessionMutex,
            getValidSessionBlock(clientConfiguration, this, headers, context)
        )
    }

    internal suspend fun doAuthenticate(
        clientConfiguration: GausClientConfiguration,
        headers: GausHttpHeaders
    ): GausHttpResult {
        val authUrl = clientConfiguration.getServerUrl() + "/authenticate"
        val deviceConfiguration = clientConfiguration.getDeviceConfiguration()
        val deviceAuthParametersStr = deviceConfiguration?.getDeviceAuthParameters()?.jsonStringify()
        // A missing device configuration makes the value interpolate as the literal null, giving a
        // JSON null for deviceAuthParameters.
        val body = "{ \"deviceAuthParameters\": $deviceAuthParametersStr}"
        logger.atDebug()
            .setMessage("get-session: authenticate access key: {}")
            .addArgument(clientConfiguration.getDeviceConfiguration()?.getDeviceAuthParameters()?.getAccessKey())
            .log()

        // These headers are added to the caller's headers object, so they remain on it after this
        // call.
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

        val httpResult: GausHttpResult = httpClientManager.createHttpClient().send(command)

        logger.atDebug()
            .setMessage("get-session: http result (no body): {}")
            .addArgument(httpResult.toString(false)).log()

        // Signature checks run only for HTTP 200 and 422 results; any other status is returned
        // unchecked, and validation failures propagate to the caller.
        if (clientConfiguration.usePublicKeyValidation()) {
            if (httpResult.hasSuccessWithHttpOk() || httpResult.hasSuccessWithUnprocessableContent()) {
                logger.atDebug().log("get-session: Validate signing of authentication")
                val jwt: String = httpResult.body
                val jwtHeader: String? = httpResult.headers.getHeaderValue("x-gaus-jwt")
                val clientPublicKey = clientConfiguration.clientPublicKey
                    ?: throw GausConfigurationException("The code already checked the null point")
                GausJwtValidation.validateResponseWithPublicKey(
                    body = jwt,
                    jwtHeader = jwtHeader,
                    clientPublicKey = clientPublicKey,
                    httpCode = httpResult.responseCode,
                    nonceFromMessage = null,
                    nonceInRequest = headers.getNonce()
                )
            }
        }
        return httpResult
    }

    internal fun isValidToken(
        sessionRepository: GausSessionRepository,
        session: GausDeviceSession
    ): Boolean {
        val sessionStartTime = Instant.fromEpochSeconds(
            sessionRepository.getSessionStartClientTime()
        )

        return try {
            // A null token throws here and, like any parse failure, falls into the catch and
            // yields false, so callers see "not valid" rather than an exception.
            val tokenExpireTime = Jwt.create(session.token!!)
                .jwtPayload.getTokenExpireTime(sessionStartTime)

            val currentTime = Clock.System.now()

            // A clock earlier than the stored start time also counts as invalid, so a device clock
            // set backwards forces a new session instead of trusting the token.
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
        // Read and write happen under the shared lock so a concurrent getValidSession cannot store
        // a fresh token that this clear then overwrites mid-sequence.
        withReentrantLock(sessionMutex) {
            val sessionRepository = sessionStorage.read()
            // With nothing stored there is no session to clear, so no empty repository is written.
            if (sessionRepository != null) {
                val newSessionRepository = GausSessionRepository(
                    sessionToken = null,
                    sessionStartClientTime = Clock.System.now().epochSeconds
                )
                sessionStorage.write(newSessionRepository)
            }
            Unit
        }
        logger.atDebug().setMessage("clear-session: end").log()
    }
}
