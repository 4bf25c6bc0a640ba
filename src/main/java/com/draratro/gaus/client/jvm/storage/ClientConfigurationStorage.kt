/*
 * Stores the client configuration as JSON in one DataStore entry. With a phrase it is kept as
 * AES-encrypted bytes under a byte-array key, and without one under a plain string key; both keys
 * share the name passed in. read picks the entry by the same phrase check that write uses, so a
 * configuration written in one mode reads as null in the other. Failures are logged, not thrown.
 */
package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.jvm.StorageContext

import java.io.IOException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * DataStore storage of the client configuration, encrypted when the context has a phrase.
 */
class ClientConfigurationStorage(private val context: StorageContext, key: String) :
    com.draratro.gaus.client.storage.ClientConfigurationStorage(), StorageInterface {

    private val key = stringPreferencesKey(key)
    private val encryptedKey = byteArrayPreferencesKey(key)
    private val logger = GausLoggerFactory.getLogger("ClientConfigurationStorage")

    /**
     * The edit blocks the caller's thread. Only IOException is caught, so an encryption error
     * propagates to the caller.
     */
    override suspend fun write(repository: GausClientConfiguration): Unit = runBlocking {
        try {
            if (context.phrase != null) {
                context.dataStore.edit { pref ->
                    pref[encryptedKey] = StorageInterface.encrypt(
                        repository.jsonStringify().toByteArray(Charsets.UTF_8), context.phrase, context.iv
                    )
                }
            } else {
                context.dataStore.edit { pref ->
                    pref[this@ClientConfigurationStorage.key] = repository.jsonStringify()
                }
            }
        } catch (ex: IOException) {
            logger.atError().setMessage("write failed").setCause(ex).log()
        }
    }

    override suspend fun read(): GausClientConfiguration? = runBlocking {
        try {
            context.dataStore.data.first().let { preferences ->
                val storedJson = if (context.phrase != null) {
                    // A missing entry decrypts to an empty array and so reads as null. A wrong
                    // phrase throws, and the catch below handles it.
                    StorageInterface.decrypt(preferences[encryptedKey], context.phrase, context.iv)
                        .toString(Charsets.UTF_8)
                } else {
                    preferences[this@ClientConfigurationStorage.key]
                }
                // Covers both a missing string key and an empty decrypted value.
                if (storedJson.isNullOrEmpty()) {
                    null
                } else {
                    GausClientConfiguration.create(storedJson)
                }
            }
        } catch (ex: Exception) {
            logger.atError().setMessage("read failed").setCause(ex).log()
            null
        }
    }

    override fun emptyStorage(): Unit = runBlocking {
        try {
            context.dataStore.edit { pref ->
                pref.remove(this@ClientConfigurationStorage.key)
            }
        } catch (ex: IOException) {
            logger.atError().setMessage("emptyStorage failed").setCause(ex).log()
        }
    }
}
