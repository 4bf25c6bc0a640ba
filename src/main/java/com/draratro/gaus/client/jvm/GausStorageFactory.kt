/*
 * Holds one process-wide StorageContext and builds typed storage objects bound to a given context,
 * each under its own fixed key. initiateStorage must run before context(), or context() throws
 * GausConfigurationException; isContextDefined lets callers check first. The getters take the
 * context as an argument, so they work with any context, not only the shared one.
 */
package com.draratro.gaus.client.jvm

import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.jvm.storage.ClientConfigurationStorage
import com.draratro.gaus.client.jvm.storage.DeviceAddressStorage
import com.draratro.gaus.client.jvm.storage.ItemStorage
import com.draratro.gaus.client.jvm.storage.SessionStorage
import com.draratro.gaus.client.jvm.storage.UpdateStateStorage

object GausStorageFactory {
    /**
     * Keys passed to the storage constructors, and the IV key passed to configContext; each
     * storage type gets its own key.
     */
    private const val PREF_KEY_UPDATE_REPOSITORY = "com.draratro.gaus.client.android.UPDATE_REPOSITORY_STORAGE"
    private const val PREF_KEY_CLIENT_CONFIG = "com.draratro.gaus.client.android.CLIENT_CONFIGURATION_STORAGE"
    private const val PREF_KEY_DEVICE_ADDRESS = "com.draratro.gaus.client.android.DEVICE_ADDRESS_STORAGE"
    private const val PREF_KEY_UPDATE_STATE = "com.draratro.gaus.client.android.UPDATE_STATE_STORAGE"
    private const val PREF_KEY_SESSION = "com.draratro.gaus.client.android.SESSION_STORAGE"
    private const val PREF_KEY_IV_REPOSITORY = "com.draratro.gaus.client.android.IV"

    /**
     * Volatile so that a context set by initiateStorage on one thread is seen by context() on
     * another; no lock orders concurrent initiateStorage calls, so the last write wins.
     */
    @Volatile
    private var defaultContext: StorageContext? = null

    @JvmStatic
    fun context(): StorageContext {
        // Throws rather than returning null when initiateStorage has not run yet.
        return defaultContext
            ?: throw GausConfigurationException("Need to config storage context")
    }

    @JvmStatic
    fun initiateStorage(
        filePrefix: String,
        phrase: String?
    ): StorageContext? {
        // Each call replaces the shared context with a new one; contexts handed out earlier stay
        // usable, and those of the same file share its DataStore.
        defaultContext = StorageContext.configContext(
            filePrefix = filePrefix,
            phrase = phrase,
            ivStorageKey = PREF_KEY_IV_REPOSITORY
        )
        return defaultContext
    }

    @JvmStatic
    fun isContextDefined(): Boolean {
        return defaultContext != null
    }

    /**
     * Builds a new ItemStorage on each call rather than caching one; the other getters below do
     * the same for their types.
     */
    @JvmStatic
    fun getGausItemStorage(context: StorageContext): ItemStorage {
        return ItemStorage(
            context,
            PREF_KEY_UPDATE_REPOSITORY
        )
    }

    @JvmStatic
    fun getClientConfigurationStorage(context: StorageContext): ClientConfigurationStorage {
        return ClientConfigurationStorage(
            context,
            PREF_KEY_CLIENT_CONFIG
        )
    }

    @JvmStatic
    fun getUpdateStateStorage(context: StorageContext): UpdateStateStorage {
        return UpdateStateStorage(
            context,
            PREF_KEY_UPDATE_STATE
        )
    }

    @JvmStatic
    fun getDeviceAddressStorage(context: StorageContext): DeviceAddressStorage {
        return DeviceAddressStorage(
            context,
            PREF_KEY_DEVICE_ADDRESS
        )
    }

    @JvmStatic
    fun getSessionStorage(context: StorageContext): SessionStorage {
        return SessionStorage(
            context,
            PREF_KEY_SESSION
        )
    }
}
