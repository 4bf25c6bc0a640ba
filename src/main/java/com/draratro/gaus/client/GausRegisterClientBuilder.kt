package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausParameters
import com.draratro.gaus.client.data.GausProductCredentials
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.internal.Experimental
import com.draratro.gaus.client.internal.connection.GausHttpClientFactoryImpl
import com.draratro.gaus.client.internal.crypto.GausNonceGenerator
import com.draratro.gaus.client.internal.crypto.GausNonceGeneratorInterface
import com.draratro.gaus.client.storage.ClientConfigurationStorage

/**
 * Implements the builder pattern to create a [GausRegisterClient] with a valid configuration.
 */
class GausRegisterClientBuilder {

    private var clientConfigurationStorage: ClientConfigurationStorage? = null
    private val serverUrls: MutableList<String> = mutableListOf()
    private var clientPublicKey: GausClientPublicKey? = null
    /**
     * The default is 5,000 ms. The setter does not check the value, so zero or a negative number
     * is passed through as given.
     */
    private var updateGracePeriod: Long = 5_000L // 5 seconds
    private val clientStaticParameters: GausParameters = GausParameters()
    private val enrollmentParameters: GausParameters = GausParameters()
    private var enableDeviceMessages: Boolean = false
    private var productCredentials: GausProductCredentials? = null
    private var deviceIdHandler: GausDeviceId? = null
    private var nonceGenerator: GausNonceGeneratorInterface? = null
    private var httpClientFactory: GausHttpClientFactory? = null

    /**
     * Set the implementation of the [ClientConfigurationStorage] interface.
     * The storage class will be responsible of securely storing the client ID and tag received from
     * the server upon enrollment.
     */
    fun setClientConfigurationStorage(clientConfigurationStorage: ClientConfigurationStorage?): GausRegisterClientBuilder {
        this.clientConfigurationStorage = clientConfigurationStorage
        return this
    }

    /**
     * Add a list of server URLs.
     * The register client will internally handle fetching updates from the server list.
     */
    fun addServerUrls(serverUrls: List<String>): GausRegisterClientBuilder {
        // URLs are appended, so repeated calls build up one list and duplicates are kept.
        this.serverUrls.addAll(serverUrls)
        return this
    }

    /**
     * Set the public key that will be used for client authentication and
     * to verify device messages.
     */
    fun setPublicKey(gausClientPublicKey: GausClientPublicKey?): GausRegisterClientBuilder {
        this.clientPublicKey = gausClientPublicKey
        return this
    }

    /**
     * Set the minimum time between two updates from the server, in milliseconds.
     */
    fun setUpdateGracePeriod(updateGracePeriod: Long): GausRegisterClientBuilder {
        this.updateGracePeriod = updateGracePeriod
        return this
    }

    /**
     * Add a client parameter that will be sent with every update request.
     */
    fun addStaticParameter(parameterName: String?, parameterValue: String?): GausRegisterClientBuilder {
        // A null name or value throws NullPointerException here, not GausConfigurationException,
        // even though the parameters are nullable.
        this.clientStaticParameters.setParameter(parameterName!!, parameterValue!!)
        return this
    }

    /**
     * Add a client parameter that will be sent with every update request.
     */
    fun addStaticParameters(parameterName: String?, parameterValues: List<String>?): GausRegisterClientBuilder {
        // A null name or list throws NullPointerException here, at the moment of the call.
        this.clientStaticParameters.setParameters(parameterName!!, parameterValues!!)
        return this
    }

    /**
     * Add a parameter that will be sent in first update request after enrollment.
     */
    fun addEnrollmentParameter(parameterName: String?, parameterValue: String?): GausRegisterClientBuilder {
        // A null name or value throws NullPointerException immediately, unlike the settings that
        // build() checks.
        this.enrollmentParameters.setParameter(parameterName!!, parameterValue!!)
        return this
    }

    /**
     * Add a parameter that will be sent in the first update request after enrollment.
     */
    fun addEnrollmentParameters(parameterName: String?, parameterValues: List<String>?): GausRegisterClientBuilder {
        // A null name or list throws NullPointerException immediately.
        this.enrollmentParameters.setParameters(parameterName!!, parameterValues!!)
        return this
    }

    /**
     * Enable fetch of messages, if supported by the product configuration.
     */
    fun enableDeviceMessages(): GausRegisterClientBuilder {
        // This flag can only be switched on. Nothing in this builder turns it back off.
        this.enableDeviceMessages = true
        return this
    }

    /**
     * Set the product ID and projectID.
     */
    fun setProductCredentials(productCredentials: GausProductCredentials?): GausRegisterClientBuilder {
        this.productCredentials = productCredentials
        return this
    }

    /**
     * Set a handler that will provide the unique device ID that should be used
     * for the lifetime of the node.
     */
    fun setDeviceIdHandler(gausDeviceId: GausDeviceId): GausRegisterClientBuilder {
        this.deviceIdHandler = gausDeviceId
        return this
    }

    /**
     * Set nonce generator used on request signing.
     *
     * Clients should not have to call this method since a default
     * implementation is already provided.
     */
    @Experimental
    internal fun setNonceGenerator(nonceGenerator: GausNonceGeneratorInterface?): GausRegisterClientBuilder {
        // Passing null restores the default GausNonceGenerator when build() runs.
        this.nonceGenerator = nonceGenerator
        return this
    }

    /**
     * Set a client factory used on HTTP connections.
     *
     * Clients should not call this method since a default implementation
     * is already provided.
     */
    @Experimental
    internal fun setHttpClientFactory(gausHttpClientFactory: GausHttpClientFactory?): GausRegisterClientBuilder {
        // Passing null restores the default GausHttpClientFactoryImpl when build() runs.
        this.httpClientFactory = gausHttpClientFactory
        return this
    }

    /**
     * Validate the configuration and instantiate a [GausRegisterClient].
     *
     * Throws [GausConfigurationException] when a required setting is missing.
     */
    fun build(): GausRegisterClient {

        // Storage, server URLs, product credentials and device ID are required, and each missing
        // one throws here, checked in this order, so only the first missing setting is reported.
        // The HTTP client factory and nonce generator fall back to defaults instead.
        val clientConfigurationStorage = this.clientConfigurationStorage
            ?: throw GausConfigurationException("Configuration storage cannot be null")
        // An empty list fails here, but blank or malformed URL strings are not checked.
        if (serverUrls.isEmpty()) {
            throw GausConfigurationException("Server url list cannot be empty")
        }
        val clientProductCredentials = this.productCredentials
            ?: throw GausConfigurationException("Product credentials cannot be null")
        val clientDeviceIdHandler = this.deviceIdHandler
            ?: throw GausConfigurationException("Device Id cannot be null")

        return GausRegisterClient(
            // Use default factory in case one wasn't set
            httpClientFactory = httpClientFactory ?: GausHttpClientFactoryImpl(),
            clientConfigurationStorage = clientConfigurationStorage,
            // The builder's own list is passed on, not a copy, so URLs added through this builder
            // after build() also reach the client it returned.
            serverUrls = serverUrls,
            updateGracePeriod = updateGracePeriod,
            // Both parameter sets are the builder's own instances, so parameters added after
            // build() are still seen by the client it returned, and a second build() shares them
            // with the first client.
            clientStaticParameters = clientStaticParameters,
            // The public key is optional, and a null value is passed through unchecked, even when
            // device messages are enabled.
            clientPublicKey = clientPublicKey,
            enrollmentParameters = enrollmentParameters,
            enableDeviceMessages = enableDeviceMessages,
            productCredentials = clientProductCredentials,
            deviceIdHandler = clientDeviceIdHandler,
            nonceGenerator = nonceGenerator ?: GausNonceGenerator()
        )
    }

}
