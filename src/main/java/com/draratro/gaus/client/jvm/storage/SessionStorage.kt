/*
 * Persists a session repository as one DataStore preferences entry, either as plain JSON or as
 * encrypted JSON bytes, depending on whether the shared StorageContext has a phrase. Write and
 * read each make that choice on every call, so data can only be read back under the same phrase
 * setting it was written with. Every operation blocks the calling thread through runBlocking, and
 * failures are logged rather than thrown.
 */
package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.draratro.gaus.client.data.GausSessionRepository
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.jvm.StorageContext
import com.draratro.gaus.client.storage.SessionStorage as GausSessionStorage

import java.io.IOException

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class SessionStorage(private val context: StorageContext, key: String) : StorageInterface, GausSessionStorage() {
    private val key = stringPreferencesKey(key)
    /**
     * Same name as key but typed as a byte array; it holds the encrypted form of the JSON.
     */
    private val encryptedKey = byteArrayPreferencesKey(key)
    private val logger = GausLoggerFactory.getLogger("GausSessionStorage")

    override suspend fun write(repository: GausSessionRepository) {
        runBlocking {
            try {
                // The phrase decides the stored form, and read checks it the same way, so changing
                // it leaves earlier data under the other key type.
                if (context.phrase != null) {
                    context.dataStore.edit { pref ->
                        pref[encryptedKey] = StorageInterface.encrypt(
                                repository.jsonStringify().toByteArray(),
                                context.phrase,
                                context.iv
                        )
                    }
                } else {
                    context.dataStore.edit { pref ->
                        pref[key] = repository.jsonStringify()
                    }
                }
            } catch (ex: IOException) {
                logger.atError()
                        .setMessage("write failed")
                        .setCause(ex)
                        .log()
            }
        }
    }

    override suspend fun read(): GausSessionRepository? {
        return runBlocking {
            try {
                val preferences = context.dataStore.data.first()

                val storedJson = if (context.phrase != null) {
                    StorageInterface.decrypt(
                            preferences[encryptedKey],
                            context.phrase,
                            context.iv
                    ).toString(Charsets.UTF_8)
                } else {
                    preferences[key]
                }
                // A missing entry and an empty string both give null, so no repository is ever
                // created from blank data.
                if (storedJson.isNullOrEmpty()) {
                    null
                } else {
                    return@runBlocking GausSessionRepository.create(storedJson)
                }
            } catch (e: Exception) {
                logger.atError()
                        .setMessage("read failed")
                        .setCause(e)
                        .log()
                return@runBlocking null
            }
        }
    }

    /**
     * Non-suspending entry point that blocks until read finishes.
     */
    fun readBlocking(): GausSessionRepository? {
        return runBlocking { read() }
    }

    override fun emptyStorage() {
        runBlocking {
            try {
                context.dataStore.edit { pref ->
                    // key and encryptedKey share one name, so this clears either form
                    pref.remove(key)
                }
            } catch (ex: IOException) {
                logger.atError()
                        .setMessage("emptyStorage failed")
                        .setCause(ex)
                        .log()
            }
        }
    }
}
