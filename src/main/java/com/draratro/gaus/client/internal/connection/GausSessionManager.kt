package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausClient
import com.draratro.gaus.client.GausRegisterClient
import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausDeviceSession
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.data.GausSessionRepository
import com.draratro.gaus.client.exceptions.GausAccessDeniedException
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.exceptions.GausRetryAndBackoffException
import com.draratro.gaus.client.storage.SessionStorage
import kotlinx.datetime.Clock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Manage the GAUS session
 */
class GausSessionManager(
    private val connectionService: GausHttpConnection,
    private val sessionStorage: SessionStorage,
) {
    /**
     * Get a valid session
     */
    suspend fun getValidSession(
        clientConfiguration: GausClientConfiguration,
        headers: GausHttpHeaders,
        context: GausContext,
    ): GausClient.SessionReturn = try {
        // Shadows the parameter because re-registration can replace the configuration, and the
        // returned SessionReturn must carry the one that actually authenticated.
        var clientConfiguration = clientConfiguration
        val sessionRepository: GausSessionRepository = sessionStorage.read() ?: GausSessionRepository()
        var session: GausDeviceSession? = sessionRepository.deviceSession
        // A stored session is reused only when it has a token and isValidToken accepts it;
        // otherwise a new authenticate round runs.
        val hasValidToken: Boolean = (session?.token != null && isValidToken(sessionRepository, session))
        if (!hasValidToken) {
            var result: GausHttpResult = doAuthenticate(clientConfiguration, headers)
            val responseCode: Int = result.responseCode
            if (!result.hasSuccessWithHttpOk() && !result.hasSuccessWithUnprocessableContent()) {
                logger.atDebug().setMessage("Failed with: {}").addArgument(result.toString()).log()
                // Any failed authenticate replaces the stored session with an empty one stamped
                // with the current time, so the next call authenticates again.
                sessionStorage.write(GausSessionRepository(null, Clock.System.now().epochSeconds))
                // Only 401 counts as access denied; every other failing code becomes
                // retry-and-backoff.
                if (responseCode == 401) {
                    throw GausAccessDeniedException("Failed to authenticate Device")
                }
                throw GausRetryAndBackoffException("Failed to authenticate, reset the session", result)
            }
            if (result.hasSuccessWithUnprocessableContent()) {

                // Authenticate answered with Unprocessable Content: re-register first
                logger.atWarn().setMessage("Received Unprocessable Content").log()
                GausRegisterClient.reregister(context)

                // Read the new client configuration
                clientConfiguration = context.clientConfigurationStorage.read()
                    ?: throw GausConfigurationException("Failed to read config after re-register")

                // Try to authenticate again. If the situation does not change, do not retry.
                result = doAuthenticate(clientConfiguration, headers)
                // The second attempt must be a plain 200; another Unprocessable Content is not
                // re-registered again, so this cannot loop.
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
            val newRepository =
                GausSessionRepository(session, Clock.System.now().epochSeconds)
            // Stored with the current epoch seconds so later calls can judge token validity
            // against this time.
            sessionStorage.write(newRepository)
        }
        logger.atDebug().log("get-session: end")
        session ?: throw GausConfigurationException("Failed to authenticate, session not stored.")
        GausClient.SessionReturn(session, clientConfiguration)
    } catch (retry: GausRetryAndBackoffException) {
        logger.atError().setMessage("get-session: Failed to authenticate").setCause(retry).log()
        // Rethrown unchanged so the generic handler below does not wrap it a second time.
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

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(GausSessionManager::class.java)
    }
}
