package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.draratro.gaus.client.data.GausDeviceMessageItem
import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.data.GausUpdateTypeItem
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.jvm.StorageContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import java.io.IOException

/**
 * JVM storage implementation using DataStore Preferences with optional encryption.
 *
 * This implementation provides Java-friendly blocking methods for storing and retrieving
 * the item repository using DataStore Preferences. When a passphrase is provided to
 * the storage context, the data is encrypted before being stored.
 *
 * @constructor Creates an item storage with the specified storage context and key.
 *
 * @param context The storage context containing the DataStore instance, encryption settings, and passphrase
 * @param key The key to store the data under
 */
class ItemStorage(
    internal val context: StorageContext,
    key: String
) : com.draratro.gaus.client.storage.ItemStorage(), StorageInterface {
    
    /**
     * Both keys are built from the same constructor string. In an initializer the constructor
     * parameter, not this property, is in scope, so the next line also receives the raw name.
     */
    internal val key = stringPreferencesKey(key)
    internal val encryptedKey = byteArrayPreferencesKey(key)

    private val logger = GausLoggerFactory.getLogger("GausItemStorage")

    /**
     * Writes the item repository to the DataStore.
     *
     * When a passphrase is set, the data is stored encrypted under the byte array key,
     * otherwise as plain text under the string key. Errors are logged.
     */
    override suspend fun write(repository: GausItemRepository) {
        runBlocking {
            try {
                // Whether a phrase is set picks both the stored form and the key. read() makes the
                // same choice, so data comes back only when read under the same phrase setting it
                // was written with.
                if (context.phrase != null) {
                    context.dataStore.edit(ItemStorageEncryptWriter(this@ItemStorage, repository))
                } else {
                    context.dataStore.edit(ItemStorageJsonWriter(this@ItemStorage, repository))
                }
            } catch (e: IOException) {
                // Only IOException is caught here; any other failure from edit propagates to the
                // caller.
                logger.atError()
                    .setMessage("write failed")
                    .setCause(e)
                    .log()
            }
        }
    }

    /**
     * Reads the item repository from the DataStore.
     *
     * This method retrieves the stored item information from the DataStore
     * and reconstructs the GausItemRepository object from the stored string.
     * The method uses a blocking approach to read the data synchronously.
     *
     * @return GausItemRepository, or null if no data exists in the storage or reading fails
     */
    override suspend fun read(): GausItemRepository? = runBlocking {
        // Any failure to load preferences is logged and reported as "no data" rather than thrown.
        val preferences = try {
            context.dataStore.data.first()
        }
        catch (e: Exception) {
            logger.atError()
                .setMessage("read failed")
                .setCause(e)
                .log()
            return@runBlocking null
        }
        try {
            val storedJson = if (context.phrase != null) {
                String(StorageInterface.decrypt(preferences[encryptedKey], context.phrase, context.iv), Charsets.UTF_8)
            } else {
                preferences[key]
            }
            // A missing entry and an empty string are both treated as empty storage, so create()
            // never sees an empty input.
            if (storedJson.isNullOrEmpty()) {
                return@runBlocking null
            }
            return@runBlocking GausItemRepository.create(storedJson)
        } catch (e: Exception) {
            logger.atError()
                .setMessage("read failed")
                .setCause(e)
                .log()
            return@runBlocking null
        }
    }

    /**
     * Java-facing wrapper that blocks the calling thread until the suspend read finishes; the
     * wrappers below follow the same pattern.
     */
    fun readBlocking() :GausItemRepository? {
        return runBlocking {
            read()
        }
    }

    fun getUpdateTypeItemBlocking(updateType: String?) : GausUpdateTypeItem? {
        return runBlocking {
            getUpdateTypeItem(updateType)
        }
    }

    fun getUpdateTypeItemsBlocking() : List<GausUpdateTypeItem> {
        return runBlocking {
            getUpdateTypeItems()
        }
    }

    fun nextDeviceMessageBlocking(latestClientDeviceMessageId: String) : GausDeviceMessageItem? {
        return runBlocking {
            nextDeviceMessage(latestClientDeviceMessageId)
        }
    }

    fun getAllDeviceMessagesBlocking() : List<GausDeviceMessageItem> {
        return runBlocking {
            getAllDeviceMessages()
        }
    }

    /**
     * {@inheritDoc}
     *
     * This method removes the stored item repository from the DataStore Preferences.
     * The removal occurs synchronously using a blocking approach. Any errors during the
     * removal process are logged but do not interrupt execution.
     */
    override fun emptyStorage() {
        runBlocking {
            try {
                context.dataStore.edit { pref ->
                    pref.remove(key)
                }
            } catch (e: IOException) {
                // Removal failures are logged only; the caller cannot tell whether the entry was
                // cleared.
                logger.atError()
                    .setMessage("emptyStorage failed")
                    .setCause(e)
                    .log()
            }
        }
    }

}
