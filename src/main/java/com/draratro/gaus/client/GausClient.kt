package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausDeviceSession
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausLogLevel
import com.draratro.gaus.client.data.GausParameters
import com.draratro.gaus.client.data.GausProductCredentials
import com.draratro.gaus.client.data.GausReport
import com.draratro.gaus.client.exceptions.GausAuthenticationException
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausDynamicParameters
import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.handlers.GausPush
import com.draratro.gaus.client.handlers.GausUserLanguage
import com.draratro.gaus.client.internal.Experimental
import com.draratro.gaus.client.internal.connection.GausContext
import com.draratro.gaus.client.internal.connection.GausDownloadManager
import com.draratro.gaus.client.internal.connection.GausReportManager
import com.draratro.gaus.client.internal.connection.GausSessionManager
import com.draratro.gaus.client.internal.connection.GausSyncManager
import com.draratro.gaus.client.internal.connection.GausWebSocket
import com.draratro.gaus.client.internal.connection.GausWebSocketManager
import com.draratro.gaus.client.internal.crypto.GausNonceGenerator
import com.draratro.gaus.client.internal.crypto.GausNonceGeneratorInterface
import com.draratro.gaus.client.internal.logging.GausLoggerManager
import com.draratro.gaus.client.storage.ClientConfigurationStorage
import com.draratro.gaus.client.storage.ClientConfigurationStorageReadOnly
import com.draratro.gaus.client.storage.DeviceAddressStorage
import com.draratro.gaus.client.storage.ItemStorage
import com.draratro.gaus.client.storage.SessionStorage

/**
 * The API functions for the GAUS client SDK.
 *
 * In order to create a GAUS client, use [createGausClient] or
 * [createGausClientAndRegisterClient]. These methods act as factories.
 */
class GausClient private constructor(
    httpClientManager: GausHttpClientFactory,
    clientConfigurationReadOnlyStorage: ClientConfigurationStorageReadOnly,
    itemStorage: ItemStorage,
    deviceAddressStorage: DeviceAddressStorage?,
    dynamicParameters: GausDynamicParameters?,
    userLanguage: GausUserLanguage?,
    registerClient: GausRegisterClient?,
    sessionStorage: SessionStorage?,
    pushHandler: GausPush?,
    nonceGenerator: GausNonceGeneratorInterface?,
    deviceIdHandler: GausDeviceId?,
) {

    /**
     * The session manager is created before the context because the context holds it, and
     * doAuthenticate uses this same instance directly.
     */
    private val sessionManager = GausSessionManager(
        httpClientManager,
        sessionStorage
    )

    /**
     * Null dynamicParameters becomes an empty map provider and a null nonceGenerator becomes a
     * default GausNonceGenerator, so the context always has both; the other optional handlers stay
     * nullable.
     */
    private val context: GausContext = GausContext(
        sessionManager = sessionManager,
        httpClientManager = httpClientManager,
        clientConfigurationStorage = clientConfigurationReadOnlyStorage,
        itemStorage = itemStorage,
        deviceAddressStorage = deviceAddressStorage,
        dynamicParameters = dynamicParameters ?: EmptyDynamicParameters(),
        userLanguage = userLanguage,
        registerClient = registerClient,
        gausPush = pushHandler,
        deviceIdHandler = deviceIdHandler,
        nonceGenerator = nonceGenerator ?: GausNonceGenerator()
    )

    /**
     * All four managers share this one context, so they see the same storage, session manager and
     * handlers.
     */
    private val webSocketManager = GausWebSocketManager(context)

    private val downloadManager = GausDownloadManager(context)

    private val gausSyncManager = GausSyncManager(context)

    private val gausReportManager = GausReportManager(context)

    /**
     * Construction cannot suspend, so the suspending validation lives here and is called by the
     * factory after construction.
     */
    private suspend fun initialize() {
        validateClient()
    }

    private suspend fun validateClient() {
        // Validation applies only when no register client is supplied; with one present,
        // registration can happen lazily on the first request, so an empty storage is acceptable.
        if (context.registerClient == null) {
            // RegisterClient is not supplied, validate that deviceId and clientSecret is found in ClientConfigurationStorage
            val clientConfiguration = context.clientConfigurationStorage.read()
            // A stored configuration that exists but is not marked registered is treated the same
            // as none at all.
            if (clientConfiguration == null || !clientConfiguration.isRegistered()) {
                val report =
                    "Missing Device Auth. parameters in Client Configuration Storage, forgot to register?"
                throw GausConfigurationException(report)
            }
        }
    }

    /**
     * Check the GAUS server for available updates.
     */
    suspend fun doCheckForUpdate() {
        gausSyncManager.doCheckForUpdate()
    }

    /**
     * Sends a report to the GAUS server.
     *
     * @param[report] The [GausReport] to send
     * @exception[GausRequestConfigurationException]
     *  A [GausRequestConfigurationException] is throw when request configuration is invalid.
     *  For instance an empty update KIT or missing System ID.
     * @exception[GausCommunicationException]
     *  A [GausCommunicationException] is throw when a communication error occurs.
     * @exception[GausAuthenticationException]
     *  A [GausAuthenticationException] is throw when a authentication error/exception occurs.
     *  E.g. no device authentication and/or device configuration exists or client configuration is missing in storage.
     * @exception[GausCryptoException]
     *  A [GausCryptoException] is throw upon crypto error.
     */
    suspend fun doReport(report: GausReport) {
        gausReportManager.doReport(report)
    }

    /**
     * Fallback when no dynamic parameters are supplied; it always returns an empty map, so nothing
     * is added to requests.
     */
    class EmptyDynamicParameters : GausDynamicParameters {
        override suspend fun dynamicParameters(): Map<String, List<String>> {
            return emptyMap()
        }
    }

    // API functionality

    /**
     * Connect to the push server web socket.
     *
     * Note that this function is currently experimental.
     *
     * @throws[GausCommunicationException]
     * Throws [GausCommunicationException] when the connection could not be established.
     * @throws[GausAuthenticationException]
     * Throws [GausAuthenticationException] when it is not possible to retrieve a valid push token.
     */
    @Experimental
    suspend fun connectWebSocket() = webSocketManager.connectWebSocket()

    /**
     * Close the active web socket connection.
     *
     * Note that this function is currently experimental.
     */
    @Experimental
    suspend fun closeWebSocket() = webSocketManager.closeWebSocket()

    /**
     * Returns null when no socket is held, for example before connectWebSocket has been called.
     */
    internal fun getWebSocket(): GausWebSocket? =
        webSocketManager.gausWebSocket

    /**
     * Download update package.
     *
     * @param[updateType] The type of the update.
     * @param[resultFile] The target downloaded file.
     * @exception[GausRequestConfigurationException]
     *  A [GausRequestConfigurationException] is throw when request configuration is invalid.
     *  For instance an empty package ID.
     * @exception[GausCommunicationException]
     *  A [GausCommunicationException] is throw when a communication error occurs.
     * @exception[GausAuthenticationException]
     *  A [GausAuthenticationException] is throw when a authentication error/exception occurs.
     *  E.g. no device authentication and/or device configuration exists or client configuration is missing in storage.
     * @exception[GausCryptoException]
     *  A [GausCryptoException] is throw upon crypto error.
     */
    suspend fun doDownloadPackage(updateType: String, resultFile: String) {
        downloadManager.doDownloadPackage(updateType, resultFile)
    }

    /**
     * Authenticate client and return an authentication token.
     *
     * @return Device authentication token.
     */
    @Experimental
    suspend fun doAuthenticate(): String {
        // Ensure that GausClientConfiguration exists before letting the request pass through
        val gausClientConfiguration = GausRegisterClient.registerIfNeeded(context)
        // Headers start empty; without public-key validation the session request carries no extra
        // headers.
        val authenticateHeaders = GausHttpHeaders()
        // Both headers are added only when public-key validation is on; the double !! means
        // clientPublicKey and its kid must be non-null whenever usePublicKeyValidation() returns
        // true, or this throws a NullPointerException instead of a Gaus exception.
        if (gausClientConfiguration.usePublicKeyValidation()) {
            val kid = gausClientConfiguration.clientPublicKey!!.kid!!
            authenticateHeaders.addHeader(
                "x-gaus-kid",
                kid
            )
            // A fresh nonce is generated on every call, so two authentications never reuse the
            // same x-gaus-nonce value; it travels alongside x-gaus-kid.
            authenticateHeaders.addHeader(
                "x-gaus-nonce",
                context.nonceGenerator.generateNonce()
            )
        }
        // The session manager is given both the configuration and the context; the resulting
        // SessionReturn also carries the configuration, but only the session token is used here.
        val sessionReturn = sessionManager.getValidSession(
            gausClientConfiguration,
            authenticateHeaders, context
        )
        // A session whose token is null is reported as GausAuthenticationException, so callers
        // never receive a null or placeholder token.
        return sessionReturn.gausDeviceSession.token ?: throw GausAuthenticationException("Invalid token")
    }

    /**
     * Forces device re-registration even if the device/client is registered.
     * @return The client configuration holding the device ID and client credentials.
     */
    @Experimental
    suspend fun doReregister(): GausClientConfiguration {
        // Unlike doAuthenticate, this registers even when a valid configuration is already stored.
        return GausRegisterClient.reregister(context)
    }

    companion object {
        /**
         * Parameter name under which the latest device message ID is sent.
         */
        const val LATEST_DEVICE_MESSAGE_ID_PARAMETER_NAME = "latest-device-message-id"

        /**
         * Alter the current log level to be used during logging.
         * @param[logLevel] The log level.
         */
        fun setLogLevel(logLevel: GausLogLevel) {
            // Log level is global through GausLoggerManager, so it affects every client instance,
            // not just one.
            GausLoggerManager.logLevel = logLevel
        }

        /**
         * Create a GAUS client instance when devices has already been registered.
         *
         * Note that if the device has not been registered, the resulting GAUS client must
         * not be used before the [GausClientConfigurationRepository] has been filled with
         * credentials either externally (e.g a server call) or internally by having the GAUS
         * client do a [GausClient.doReregister].
         *
         * @param[httpClientManager] The HTTP client manager
         * @param[clientConfigurationReadOnlyStorage] Read only storage for client configurations.
         * @param[itemStorage] The item storage
         * @param[deviceAddressStorage] The device address storage, injected to client retrieving the device address during client registration.
         * @param[sessionStorage] The session storage.
         * @param[pushHandler] the push handler
         * @param[nonceGenerator] nonce generator
         * @param[deviceIdHandler] Handler for providing a device id.
         */
        suspend fun createGausClient(
            httpClientManager: GausHttpClientFactory,
            clientConfigurationReadOnlyStorage: ClientConfigurationStorageReadOnly,
            itemStorage: ItemStorage,
            deviceAddressStorage: DeviceAddressStorage?,
            dynamicParameters: GausDynamicParameters?,
            userLanguage: GausUserLanguage?,
            registerClient: GausRegisterClient?,
            sessionStorage: SessionStorage?,
            pushHandler: GausPush?,
            nonceGenerator: GausNonceGeneratorInterface?,
            deviceIdHandler: GausDeviceId?,
        ): GausClient {
            // initialize() runs inside apply, so a GausConfigurationException from validation
            // escapes before the caller ever receives the instance.
            return GausClient(
                httpClientManager,
                clientConfigurationReadOnlyStorage,
                itemStorage,
                deviceAddressStorage,
                dynamicParameters,
                userLanguage,
                registerClient,
                sessionStorage,
                pushHandler,
                nonceGenerator,
                deviceIdHandler,
            ).apply {
                initialize()
            }
        }

        /**
         * Create a GAUS client instance where the contained register client may be triggered.
         *
         * @param[httpClientFactory] The HTTP client manager
         * @param[clientConfigurationStorage] Storage for client configurations.
         * @param[itemStorage] The item storage
         * @param[deviceAddressStorage] The device address storage, injected to client retrieving the device address during client registration.
         * @param[sessionStorage] The session storage.
         * @param[pushHandler] the push handler
         * @param[nonceGenerator] The nonce generator.
         * @param[serverUrls] List of GAUS server urls
         * @param[updateGracePeriod] Implementation specific setting for time out.
         * @param[clientStaticParameters] Static parameters to always include during communication.
         * @param[clientPublicKey] The client public key.
         * @param[enableDeviceMessages] Whether or not to enable device messages, defaults to [true].
         * @param[productCredentials] Optional product credentials for a product enrollment during client registration.
         * @param[deviceIdHandler] A handler for providing a device ID.
         */
        fun createGausClientAndRegisterClient(
            httpClientFactory: GausHttpClientFactory,
            clientConfigurationStorage: ClientConfigurationStorage,
            itemStorage: ItemStorage,
            deviceAddressStorage: DeviceAddressStorage?,
            dynamicParameters: GausDynamicParameters?,
            userLanguage: GausUserLanguage?,
            sessionStorage: SessionStorage?,
            pushHandler: GausPush?,
            nonceGenerator: GausNonceGeneratorInterface?,
            serverUrls: List<String>?,
            updateGracePeriod: Long = 5000L,
            clientStaticParameters: GausParameters?,
            clientPublicKey: GausClientPublicKey?,
            enrollmentParameters: GausParameters?,
            enableDeviceMessages: Boolean = true,
            productCredentials: GausProductCredentials?,
            deviceIdHandler: GausDeviceId,
        ): GausClient {
            // A register client is built only when productCredentials is non-null; without
            // credentials registerClient stays null, and registration then depends on the
            // configuration storage already holding registered values.
            val registerClient: GausRegisterClient? = productCredentials?.let {
                // Server URLs are required only when a register client is built; with
                // productCredentials null, a null serverUrls is accepted silently.
                serverUrls ?: throw GausConfigurationException("Missing server URLS")
                GausRegisterClient(
                    httpClientFactory,
                    clientConfigurationStorage,
                    serverUrls,
                    updateGracePeriod,
                    clientStaticParameters,
                    clientPublicKey,
                    enrollmentParameters,
                    enableDeviceMessages,
                    it,
                    deviceIdHandler,
                    nonceGenerator ?: GausNonceGenerator(),
                )
            }
            // Unlike createGausClient, this factory never calls initialize(), so a missing or
            // unregistered client configuration is not rejected here even when registerClient is
            // null; it surfaces on the first request instead.
            return GausClient(
                httpClientFactory,
                clientConfigurationStorage,
                itemStorage,
                deviceAddressStorage,
                dynamicParameters,
                userLanguage,
                registerClient,
                sessionStorage,
                pushHandler,
                nonceGenerator ?: GausNonceGenerator(),
                deviceIdHandler
            )
        }
    }

    /**
     * Pairs the session with the configuration it was obtained for.
     */
    data class SessionReturn(
        val gausDeviceSession: GausDeviceSession,
        val gausClientConfiguration: GausClientConfiguration,
    )
}
