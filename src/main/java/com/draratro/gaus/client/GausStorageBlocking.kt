package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausDeviceAddress
import com.draratro.gaus.client.data.GausDeviceMessageItem
import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.data.GausSessionRepository
import com.draratro.gaus.client.data.GausUpdateTypeItem
import com.draratro.gaus.client.handlers.GausDynamicParameters
import com.draratro.gaus.client.internal.simple.state.repository.GausUpdateStateRepository
import com.draratro.gaus.client.internal.simple.state.repository.UpdateStateStorage
import com.draratro.gaus.client.storage.ClientConfigurationStorage
import com.draratro.gaus.client.storage.ClientConfigurationStorageReadOnly
import com.draratro.gaus.client.storage.DeviceAddressStorage
import com.draratro.gaus.client.storage.ItemStorage
import com.draratro.gaus.client.storage.SessionStorage
import kotlinx.coroutines.runBlocking

/**
 * Singleton object for wrapping blocking storage classes to asynchronous classes.
 * This object provides methods to wrap synchronous storage implementations
 * into their asynchronous counterparts for various storage types.
 */
@Suppress("unused")
object GausStorageBlocking {

    /**
     * Converts a `GausDynamicParameterStorageBlocking` to a `GausDynamicParameters` instance.
     * @param storage The blocking storage for dynamic parameters.
     * @return A wrapper for `GausDynamicParameters`.
     */
    @JvmStatic
    fun createWrapper(storage: GausDynamicParameterStorageBlocking): GausDynamicParameters {
        // All createWrapper overloads are picked by the static type of the argument. @JvmStatic
        // lets Java call them as GausStorageBlocking.createWrapper(...).
        return GausDynamicParametersStorageWrapper(storage)
    }

    /**
     * Converts a `SessionStorageBlocking` to a `SessionStorage` instance.
     * @param storage The blocking session storage.
     * @return A wrapper for `SessionStorage`.
     */
    @JvmStatic
    fun createWrapper(storage: SessionStorageBlocking): SessionStorage {
        return SessionStorageBlockingWrapper(storage)
    }

    /**
     * Converts an `ItemStorageBlocking` to an `ItemStorage` instance.
     * @param storage The blocking item storage.
     * @return A wrapper for `ItemStorage`.
     */
    @JvmStatic
    fun createWrapper(storage: ItemStorageBlocking): ItemStorage {
        return ItemStorageBlockingWrapper(storage)
    }

    /**
     * Converts a `DeviceAddressStorageBlocking` to a `DeviceAddressStorage` instance.
     * @param storage The blocking device address storage.
     * @return A wrapper for `DeviceAddressStorage`.
     */
    @JvmStatic
    fun createWrapper(storage: DeviceAddressStorageBlocking): DeviceAddressStorage {
        return DeviceAddressStorageStorageBlockingWrapper(storage)
    }

    /**
     * Converts a `ClientConfigurationStorageReadOnlyBlocking` to a `ClientConfigurationStorageReadOnly` instance.
     * @param storage The blocking read-only client configuration storage.
     * @return A wrapper for `ClientConfigurationStorageReadOnly`.
     */
    @JvmStatic
    fun createWrapper(storage: ClientConfigurationStorageReadOnlyBlocking): ClientConfigurationStorageReadOnly {
        return ClientConfigurationStorageReadOnlyBlockingWrapper(storage)
    }

    /**
     * Converts a `ClientConfigurationStorageBlocking` to a `ClientConfigurationStorage` instance.
     * @param storage The blocking client configuration storage.
     * @return A wrapper for `ClientConfigurationStorage`.
     */
    @JvmStatic
    fun createWrapper(storage: ClientConfigurationStorageBlocking): ClientConfigurationStorage {
        return ClientConfigurationStorageBlockingWrapper(storage)
    }

    /**
     * Converts an `UpdateStateStorageBlocking` to an `UpdateStateStorage` instance.
     * @param storage The blocking update state storage.
     * @return A wrapper for `UpdateStateStorage`.
     */
    @JvmStatic
    fun createWrapper(storage: UpdateStateStorageBlocking): UpdateStateStorage {
        return UpdateStateStorageBlockingWrapper(storage)
    }

    /**
     * Interface representing a blocking storage of dynamic parameters.
     */
    fun interface GausDynamicParameterStorageBlocking {
        /**
         * Returns a map of dynamic parameters, keyed by parameter name.
         * @return A map of dynamic parameters.
         */
        fun dynamicParameters(): Map<String, List<String>>
    }

    /**
     * Interface representing a blocking storage of sessions.
     */
    interface SessionStorageBlocking {
        /**
         * Writes the given session repository to the storage.
         * @param repository The session repository to write.
         */
        fun write(repository: GausSessionRepository)

        /**
         * Reads the session repository from the storage.
         * @return The session repository or null if not found.
         */
        fun read(): GausSessionRepository?
    }

    /**
     * Interface representing a blocking storage of items.
     */
    interface ItemStorageBlocking {
        /**
         * Writes the given item repository to the storage.
         * @param repository The item repository to write.
         */
        fun write(repository: GausItemRepository)

        /**
         * Reads the item repository from the storage.
         * @return The item repository or null if not found.
         */
        fun read(): GausItemRepository?
    }

    /**
     * Interface representing a blocking storage of device addresses.
     */
    interface DeviceAddressStorageBlocking {
        /**
         * Writes the given device address repository to the storage.
         * @param repository The device address repository to write.
         */
        fun write(repository: GausDeviceAddress)

        /**
         * Reads the device address repository from the storage.
         * @return The device address repository or null if not found.
         */
        fun read(): GausDeviceAddress?
    }

    /**
     * Interface representing a blocking read-only storage of client configurations.
     */
    interface ClientConfigurationStorageReadOnlyBlocking {
        /**
         * Reads the client configuration repository from the storage.
         * @return The client configuration repository or null if not found.
         */
        fun read(): GausClientConfiguration?
    }

    /**
     * Interface representing a blocking storage of client configurations.
     */
    interface ClientConfigurationStorageBlocking {
        /**
         * Reads the client configuration repository from the storage.
         * @return The client configuration repository.
         */
        fun read(): GausClientConfiguration

        /**
         * Writes the given client configuration repository to the storage.
         * @param repository The client configuration repository to write.
         */
        fun write(repository: GausClientConfiguration)
    }

    /**
     * Interface representing a blocking storage of update state.
     */
    interface UpdateStateStorageBlocking {
        /**
         * Writes the given update state repository to the storage.
         * @param repository The update state repository to write.
         */
        fun write(repository: GausUpdateStateRepository)

        /**
         * Reads the update state repository from the storage.
         * @return The update state repository or null if not found.
         */
        fun read(): GausUpdateStateRepository?
    }

    /**
     * Wrapper class that adapts a `GausDynamicParameterStorageBlocking` to a `GausDynamicParameters` implementation.
     */
    class GausDynamicParametersStorageWrapper(private val storage: GausDynamicParameterStorageBlocking) :
        GausDynamicParameters {
        override suspend fun dynamicParameters(): Map<String, List<String>> {
            // runBlocking holds the calling thread until the storage call returns, even though
            // this function is suspend. Any exception thrown by the storage is rethrown here
            // unchanged.
            return runBlocking { storage.dynamicParameters() }
        }
    }

    /**
     * Wrapper class that adapts a `SessionStorageBlocking` to a `SessionStorage` implementation.
     */
    class SessionStorageBlockingWrapper(private val storage: SessionStorageBlocking) : SessionStorage() {
        override suspend fun write(repository: GausSessionRepository) {
            // Stays blocked until the write completes, so the write is done by the time this
            // returns.
            runBlocking { storage.write(repository) }
        }

        override suspend fun read(): GausSessionRepository? {
            // Null from the storage is passed through unchanged as "not found".
            return runBlocking { storage.read() }
        }
    }

    /**
     * Wrapper class that adapts an `ItemStorageBlocking` to an `ItemStorage` implementation.
     */
    class ItemStorageBlockingWrapper(private val storage: ItemStorageBlocking) : ItemStorage() {
        override suspend fun write(repository: GausItemRepository) {
            // Returns only after the blocking write has finished.
            runBlocking { storage.write(repository) }
        }

        override suspend fun read(): GausItemRepository? {
            // Null from the storage means no item repository is stored.
            return runBlocking { storage.read() }
        }

        /**
         * Reads the item repository from the storage without using `runBlocking`.
         * @return The item repository or null if not found.
         */
        fun readBlocking(): GausItemRepository? {
            // Calls the blocking storage directly, with no coroutine or runBlocking around it. A
            // null result means the storage holds no repository.
            return storage.read()
        }

        /**
         * Runs the inherited suspend logic inside runBlocking so callers without a coroutine get
         * the result synchronously. The thread stays blocked until that logic finishes.
         */
        fun getUpdateTypeItemBlocking(updateType: String?): GausUpdateTypeItem? = runBlocking {
            super.getUpdateTypeItem(updateType)
        }

        /**
         * Runs the inherited suspend implementation to completion on the calling thread.
         */
        fun getUpdateTypeItemsBlocking(): List<GausUpdateTypeItem> = runBlocking {
            super.getUpdateTypeItems()
        }

        /**
         * The message id is passed through to the inherited implementation unchanged.
         */
        fun nextDeviceMessageBlocking(latestClientDeviceMessageId: String): GausDeviceMessageItem? = runBlocking {
            super.nextDeviceMessage(latestClientDeviceMessageId)
        }

        /**
         * Blocks until the inherited implementation has built the full list.
         */
        fun getAllDeviceMessagesBlocking(): List<GausDeviceMessageItem> = runBlocking {
            super.getAllDeviceMessages()
        }
    }

    /**
     * Wrapper class that adapts a `DeviceAddressStorageBlocking` to a `DeviceAddressStorage` implementation.
     */
    class DeviceAddressStorageStorageBlockingWrapper(private val storage: DeviceAddressStorageBlocking) :
        DeviceAddressStorage() {
        override suspend fun write(repository: GausDeviceAddress) {
            // The write finishes before this function returns.
            runBlocking { storage.write(repository) }
        }

        override suspend fun read(): GausDeviceAddress? {
            // Null is passed through as "no stored address".
            return runBlocking { storage.read() }
        }
    }

    /**
     * Wrapper class that adapts a `ClientConfigurationStorageReadOnlyBlocking` to a `ClientConfigurationStorageReadOnly` implementation.
     */
    class ClientConfigurationStorageReadOnlyBlockingWrapper(private val storage: ClientConfigurationStorageReadOnlyBlocking) :
        ClientConfigurationStorageReadOnly {
        /**
         * May return null when the read-only storage has nothing stored.
         */
        override suspend fun read(): GausClientConfiguration? {
            return runBlocking { storage.read() }
        }
    }

    /**
     * Wrapper class that adapts a `ClientConfigurationStorageBlocking` to a `ClientConfigurationStorage` implementation.
     */
    class ClientConfigurationStorageBlockingWrapper(private val storage: ClientConfigurationStorageBlocking) :
        ClientConfigurationStorage() {
        override suspend fun write(repository: GausClientConfiguration) {
            // Returns only after the blocking write has finished.
            runBlocking { storage.write(repository) }
        }

        /**
         * Non-null return type, unlike the read-only variant. The blocking storage must therefore
         * always supply a configuration.
         */
        override suspend fun read(): GausClientConfiguration {
            return runBlocking { storage.read() }
        }
    }

    /**
     * Wrapper class that adapts an `UpdateStateStorageBlocking` to an `UpdateStateStorage` implementation.
     */
    class UpdateStateStorageBlockingWrapper(private val storage: UpdateStateStorageBlocking) :
        UpdateStateStorage() {
        override suspend fun write(repository: GausUpdateStateRepository) {
            // The write finishes before this function returns.
            runBlocking { storage.write(repository) }
        }

        override suspend fun read(): GausUpdateStateRepository? {
            // Null from the storage is passed through as "no stored state".
            return runBlocking { storage.read() }
        }

        /**
         * Reads the update state repository from the storage without using `runBlocking`.
         * @return The update state repository or null if not found.
         */
        fun readBlocking(): GausUpdateStateRepository? {
            // Calls the blocking storage directly, with no coroutine around it. Null means no
            // update state has been stored.
            return storage.read()
        }

        /**
         * Null updateType or version values are forwarded as-is to the inherited implementation.
         */
        fun setUpdateVersionAsConfirmedBlocking(updateType: String?, version: String?): Unit = runBlocking {
            super.setUpdateVersionAsConfirmed(updateType, version)
        }

        /**
         * Three-argument overload that also passes parameterName through to the inherited
         * implementation. It returns only after that call completes.
         */
        fun setPreInstalledUpdateVersionBlocking(
            updateType: String?,
            version: String?,
            parameterName: String?
        ): Unit = runBlocking {
            super.setPreInstalledUpdateVersion(updateType, version, parameterName)
        }

        /**
         * A null id is forwarded unchanged to the inherited implementation.
         */
        fun setLatestDeviceMessageIdBlocking(id: String?): Unit = runBlocking {
            super.setLatestDeviceMessageId(id)
        }

        /**
         * Two-argument overload with no parameterName. Both overloads can be called from Java
         * because each has a distinct parameter list.
         */
        fun setPreInstalledUpdateVersionBlocking(updateType: String?, version: String?): Unit = runBlocking {
            super.setPreInstalledUpdateVersion(updateType, version)
        }

        /**
         * Blocks until the inherited implementation has processed the whole item repository.
         */
        fun updateStateBlocking(gausItemRepository: GausItemRepository): Unit = runBlocking {
            super.updateState(gausItemRepository)
        }

        /**
         * Returns the map produced by the inherited implementation once it completes.
         */
        fun dynamicParametersBlocking(): Map<String, List<String>> = runBlocking {
            super.dynamicParameters()
        }
    }
}
