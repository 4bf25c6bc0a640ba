/*
 * Registers this device with a server and persists the resulting client configuration. register
 * picks a server URL (checked by GausHostValidator when public key validation is on, else the
 * first listed), POSTs the product credentials and device id to "/register", verifies the signed
 * response if configured, decodes a GausDeviceConfiguration and writes a GausClientConfiguration
 * to storage. Every failure leaves register as a GausRetryAndBackoffException. The companion
 * functions run register under one class-wide mutex, then read the stored configuration back.
 * registerIfNeeded skips the request when storage already holds a configuration, while reregister
 * always registers.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausDeviceConfiguration
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausParameters
import com.draratro.gaus.client.data.GausProductCredentials
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.exceptions.GausRetryAndBackoffException
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.internal.withReentrantLock
import com.draratro.gaus.client.internal.connection.GausContext
import com.draratro.gaus.client.internal.crypto.GausJwtValidation
import com.draratro.gaus.client.internal.crypto.GausNonceGeneratorInterface
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.storage.ClientConfigurationStorage

import kotlinx.coroutines.sync.Mutex

class GausRegisterClient(
    private var httpClientFactory: GausHttpClientFactory,
    private val clientConfigurationStorage: ClientConfigurationStorage,
    private val serverUrls: List<String>,
    private val updateGracePeriod: Long,
    private val clientStaticParameters: GausParameters?,
    private val clientPublicKey: GausClientPublicKey?,
    private val enrollmentParameters: GausParameters?,
    private val enableDeviceMessages: Boolean,
    private val productCredentials: GausProductCredentials,
    private val deviceIdHandler: GausDeviceId,
    private val nonceGenerator: GausNonceGeneratorInterface
) {
    init {
        // Failing construction on an empty list guarantees that serverUrls[0] in register cannot
        // throw an index error.
        validateClient()
    }

    private fun validateClient() {
        if (serverUrls.isEmpty()) {
            throw GausConfigurationException("Missing server urls")
        }
    }

    /**
     * Takes the companion mutex, which is shared by every instance and by registerIfNeeded and
     * reregister, so registrations made through this path are serialized with theirs.
     */
    suspend fun registerWithLock(): GausDeviceConfiguration = mutex.withReentrantLock {
        register()
    }

    suspend fun register(): GausDeviceConfiguration {
        logger.atDebug().log("register start")
        try {
            // The validator may return null when no listed host passes, whereas the unvalidated
            // branch always yields the first URL.
            val serverUrl: String? =
                if (clientPublicKey != null && clientPublicKey.usePublicKeyValidation()) {
                    logger.atDebug().log("register: Select server url from list:")
                    serverUrls.forEachIndexed { index, url ->
                        logger.atDebug().log(" Url $index: $url")
                    }
                    GausHostValidator.validate(
                        serverUrls,
                        clientPublicKey,
                        httpClientFactory,
                        nonceGenerator
                    )
                } else {
                    serverUrls[0]
                }
            // This exception is rethrown unchanged by the first catch below, not rewrapped.
            if (serverUrl == null) {
                throw GausRetryAndBackoffException(
                    "Failed to register, no valid server uri found", IllegalArgumentException(
                        "Invalid server urls"
                    )
                )
            }
            logger.atDebug().log("register: Selected serverUrl=$serverUrl")
            val requestHeaders = GausHttpHeaders()
            // With validation on, kid must be non-null; otherwise the NPE is wrapped as a retry
            // exception by the generic catch.
            if (clientPublicKey != null && clientPublicKey.usePublicKeyValidation()) {
                requestHeaders.addHeader("x-gaus-kid", clientPublicKey.kid!!)
                // The nonce sent here is later read back through requestHeaders.nonce to check
                // that the response answers this request.
                requestHeaders.addHeader("x-gaus-nonce", nonceGenerator.generateNonce())
            }
            requestHeaders.addHeader("accept", "json")
            requestHeaders.addHeader("Content-Type", "application/json")
            val uniqueDeviceId = deviceIdHandler.deviceId()
            // For a device id of "abc" this yields { "productAuthParameters": <credentials json> ,
            // "deviceId": "abc" }.
            val bodyAsString = "{ \"productAuthParameters\": " +
                    productCredentials.jsonStringify() + " , \"deviceId\": \"" + uniqueDeviceId + "\" }"
            // Mutates the caller-supplied parameters, and only when they already hold entries; an
            // empty or null set is sent as is.
            if (enrollmentParameters != null && enrollmentParameters.parameters.isNotEmpty()) {
                enrollmentParameters.setParameter("device-id", uniqueDeviceId)
            }
            logger.atDebug().setMessage("register deviceId: {} accessKey {}")
                .addArgument(uniqueDeviceId)
                .addArgument(productCredentials.accessKey).log()
            val command = GausHttpCommand(
                GausHttpCommand.METHOD.POST,
                "$serverUrl/register",
                enrollmentParameters,
                requestHeaders,
                bodyAsString,
                null,
                GausHttpCommand.RESPONSEBODY.AS_STRING,
                null
            )
            logger.atDebug().setMessage("register http request (no body): {}")
                .addArgument(command.toString(false)).log()
            val client = httpClientFactory.createHttpClient()
            val result = client.send(command)
            logger.atDebug().setMessage("register http result (no body): {}")
                .addArgument(result.toString(false)).log()
            // Any outcome other than success with HTTP OK becomes a retry exception carrying the
            // result. The logged exception name is empty when there is no cause.
            if (!result.hasSuccessWithHttpOk()) {
                val cause = result.cause
                val exceptionName = cause?.let { it::class.toString() }
                    ?: ""
                logger.atError()
                    .setMessage("Failed to register, responses code: {} {} {}")
                    .addArgument(result.responseCode)
                    .addArgument(exceptionName)
                    .addArgument(result.errorMessage)
                    .setCause(result.cause).log()
                throw GausRetryAndBackoffException(
                    "Failed to register error: $exceptionName ${result.errorMessage ?: "see status code"}",
                    result, result.cause
                )
            }
            if (clientPublicKey != null && clientPublicKey.usePublicKeyValidation()) {
                logger.atDebug().log(
                    "register: Validate register response" + result.headers
                        .jsonStringify()
                )
                // The response body, its x-gaus-jwt header, the status code and the nonce sent
                // with the request are all checked against the client public key.
                GausJwtValidation.validateResponseWithPublicKey(
                    result.body,
                    result.headers.getHeaderValue("x-gaus-jwt"),
                    clientPublicKey,
                    result.responseCode,
                    null,
                    requestHeaders.nonce
                )
            }
            val json = result.body
            // A successful response without a body is treated as retryable.
            if (json == null) {
                logger.atError()
                    .setMessage("\"Failed to parse register json: \"{}\" responses code: {}")
                    .addArgument(result.body)
                    .addArgument(result.responseCode).log()
                throw GausRetryAndBackoffException(
                    "Failed to parse register json: \"${result.body}\"",
                    result
                )
            }
            // A decode failure throws IllegalStateException, which the generic catch turns into a
            // retry exception.
            val deviceConfiguration =
                GausDeviceConfiguration.Factory.create(json)
                    ?: throw IllegalStateException("Failed to decode json ${result.body}")
            // Missing static parameters or public key are replaced by empty defaults, so the
            // stored configuration holds no nulls for them.
            val configuration = GausClientConfiguration(
                deviceConfiguration,
                serverUrl,
                updateGracePeriod,
                clientStaticParameters ?: GausParameters(),
                clientPublicKey ?: GausClientPublicKey(),
                enableDeviceMessages,
                deviceConfiguration.metadata
            )
            // Must happen before returning, because registerIfNeeded and reregister read the
            // configuration back from storage, not from this return value.
            clientConfigurationStorage.write(configuration)
            logger.atDebug().log("register end (write client configuration)")
            return deviceConfiguration
        } catch (e: GausRetryAndBackoffException) {
            logger.atError().setMessage("Failed to register:").setCause(e).log()
            throw e
        } catch (e: Exception) {
            logger.atError().setMessage("Failed to register unknown: ").setCause(e).log()
            throw GausRetryAndBackoffException("Failed to register unknown", e)
        }
    }

    companion object {
        private val logger =
            GausLoggerFactory.getLogger("GausRegisterClient")

        /**
         * A single mutex for the whole class, so registrations from different instances and
         * contexts do not run at the same time.
         */
        private val mutex = Mutex()

        internal suspend fun registerIfNeeded(context: GausContext):
                GausClientConfiguration {
            logger.atDebug().setMessage("register-if-needed: start").log()
            // Registers only when no client configuration has been stored yet
            val clientConfiguration = mutex.withReentrantLock {
                // The read happens inside the lock, so a second concurrent caller finds the
                // configuration the first one stored and does not register again.
                context.clientConfigurationStorage.read() ?: run {
                    registerClientOf(context).register()
                    context.clientConfigurationStorage.read()
                }
            }
            // Null only if register() succeeded but storage still has nothing to read.
            return clientConfiguration
                ?: throw GausConfigurationException("Missing client configuration after register")
        }

        internal suspend fun reregister(context: GausContext):
                GausClientConfiguration {
            logger.atDebug().setMessage("re-register: start").log()
            return mutex.withReentrantLock {
                // Registers even when a configuration is already stored; checkNotNull throws
                // IllegalStateException if storage is still empty afterwards.
                registerClientOf(context).register()
                checkNotNull(context.clientConfigurationStorage.read())
            }
        }

        /**
         * The context must carry a register client; otherwise both companion entry points fail
         * with GausConfigurationException before any request.
         */
        private fun registerClientOf(context: GausContext): GausRegisterClient =
            context.registerClient ?: throw GausConfigurationException("Missing register client")
    }
}
