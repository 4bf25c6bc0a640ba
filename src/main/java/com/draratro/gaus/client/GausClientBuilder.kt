package com.draratro.gaus.client

import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausDynamicParameters
import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.handlers.GausPush
import com.draratro.gaus.client.handlers.GausUserLanguage
import com.draratro.gaus.client.internal.Experimental
import com.draratro.gaus.client.internal.connection.GausHttpClientFactoryImpl
import com.draratro.gaus.client.internal.crypto.GausNonceGeneratorInterface
import com.draratro.gaus.client.storage.ClientConfigurationStorage
import com.draratro.gaus.client.storage.DeviceAddressStorage
import com.draratro.gaus.client.storage.ItemStorage
import com.draratro.gaus.client.storage.SessionStorage

/**
 * Builder to create a new [GausClient]
 *
 * See setter methods for detailed information for optional parameters.
 */
class GausClientBuilder {
    /**
     * Mandatory fields are lateinit and are checked in build(); optional ones default to null.
     */
    private lateinit var clientConfigurationStorage : ClientConfigurationStorage
    private lateinit var itemStorage: ItemStorage
    private var deviceAddressStorage: DeviceAddressStorage? = null
    private var dynamicParameters: GausDynamicParameters? = null
    private var userLanguage: GausUserLanguage? = null
    private var registerClientBuilder: GausRegisterClientBuilder? = null
    private var sessionStorage: SessionStorage? = null
    private var pushHandler: GausPush? = null
    private var deviceIdHandler: GausDeviceId? = null
    private var nonceGenerator: GausNonceGeneratorInterface? = null
    private var httpClientFactory: GausHttpClientFactory? = null

    /**
     * Set the [ClientConfigurationStorage] in which the client configuration is stored.
     *
     * Mandatory
     */
    fun setClientConfigurationStorage(clientConfigurationStorage: ClientConfigurationStorage): GausClientBuilder {
        // Each setter returns this so calls can be chained; calling a setter again replaces the
        // earlier value.
        this.clientConfigurationStorage = clientConfigurationStorage
        return this
    }

    /**
     * Set the [ItemStorage] in which the items are stored.
     *
     * Mandatory
     */
    fun setItemStorage(itemStorage: ItemStorage): GausClientBuilder {
        this.itemStorage = itemStorage
        return this
    }

    /**
     * Set the [DeviceAddressStorage] in which the device address is stored.
     *
     * Optional
     */
    fun setDeviceAddressStorage(deviceAddressStorage: DeviceAddressStorage?): GausClientBuilder {
        this.deviceAddressStorage = deviceAddressStorage
        return this
    }

    /**
     * Set the [GausDynamicParameters] which are sent to GAUS server.
     *
     * Optional
     */
    fun setDynamicParameters(gausDynamicParameters: GausDynamicParameters?): GausClientBuilder {
        dynamicParameters = gausDynamicParameters
        return this
    }

    /**
     * Set the [GausUserLanguage] which is used for all GAUS transactions.
     *
     * Optional
     */
    fun setUserLanguage(gausUserLanguage: GausUserLanguage): GausClientBuilder {
        // Unlike most optional setters, this one takes a non-null argument, so once set the
        // language cannot be cleared back to null through the builder.
        userLanguage = gausUserLanguage
        return this
    }

    /**
     * Set the [GausDeviceId] which implements a method to get the device id.
     *
     * Optional
     */
    fun setDeviceIdHandler(gausDeviceId: GausDeviceId): GausClientBuilder {
        deviceIdHandler = gausDeviceId
        return this
    }

    /**
     * Set the [GausRegisterClientBuilder] used for GAUS client login. See the builder documentation for more info.
     *
     * Optional
     */
    fun setRegisterClientBuilder(gausRegisterClientBuilder: GausRegisterClientBuilder?): GausClientBuilder {
        registerClientBuilder = gausRegisterClientBuilder
        return this
    }

    /**
     * Set the [SessionStorage] for session storage.
     *
     * Optional
     */
    fun setSessionStorage(sessionStorage: SessionStorage?): GausClientBuilder {
        this.sessionStorage = sessionStorage
        return this
    }

    /**
     * Set the [GausPush] for handling push notifications from the GAUS server.
     *
     * Optional. Unofficial API
     */
    @Experimental
    fun setGausPush(gausPush: GausPush?): GausClientBuilder {
        pushHandler = gausPush
        return this
    }

    /**
     * Set the [GausNonceGeneratorInterface] for generating nonce values.
     *
     * Optional. Unofficial API
     */
    @Experimental
    internal fun setNonceGenerator(nonceGenerator: GausNonceGeneratorInterface?): GausClientBuilder {
        // Internal, so only code in this module can supply a nonce generator; left unset, null is
        // passed to GausClient.createGausClient.
        this.nonceGenerator = nonceGenerator
        return this
    }

    /**
     * Set the platform specific [GausHttpClientFactory] that can handle to create HttpClient instances for server access.
     *
     * Unofficial API. If not set, [GausHttpClientFactoryImpl] is used.
     */
    @Experimental
    internal fun setHttpClientFactory(httpClientFactory: GausHttpClientFactory?): GausClientBuilder {
        // Internal, so only this module can replace the default factory used by build().
        this.httpClientFactory = httpClientFactory
        return this
    }

    /**
     * Build a new [GausClient] object from the builder data.
     *
     * @return the created [GausClient] object
     */
    suspend fun build(): GausClient {
        // Only the two mandatory storages are checked here; every other field may stay null and is
        // passed on as null.
        when {
            !this::clientConfigurationStorage.isInitialized -> {
                // lateinit properties throw if read before assignment, so checking isInitialized
                // first turns a missing setter call into a GausConfigurationException.
                throw GausConfigurationException("Missing configuration")
            }
            !this::itemStorage.isInitialized -> {
                throw GausConfigurationException("Missing item storage")
            }
        }
        // The register client is built only when a register builder was set, and it is given this
        // builder's configuration storage first, so both share the same storage; otherwise
        // registerClient is null.
        val registerClient = registerClientBuilder?.setClientConfigurationStorage(clientConfigurationStorage)?.build()

        // The HTTP client factory falls back to GausHttpClientFactoryImpl when none was set, and
        // the configuration storage is passed on in its read-only type.
        return GausClient.createGausClient(
            httpClientManager = httpClientFactory ?: GausHttpClientFactoryImpl(),
            clientConfigurationReadOnlyStorage = clientConfigurationStorage,
            itemStorage = itemStorage,
            deviceAddressStorage = deviceAddressStorage,
            dynamicParameters = dynamicParameters,
            userLanguage = userLanguage,
            registerClient = registerClient,
            sessionStorage = sessionStorage,
            pushHandler = pushHandler,
            nonceGenerator = nonceGenerator,
            deviceIdHandler = deviceIdHandler,
        )
    }
}
