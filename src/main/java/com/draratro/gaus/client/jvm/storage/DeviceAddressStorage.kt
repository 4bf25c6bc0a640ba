/*
 * Keeps one GausDeviceAddress as JSON in a preferences DataStore. If the context holds a phrase,
 * it uses an encrypted byte-array entry; otherwise it uses a plain string entry. write serialises
 * the address and read parses it back or returns null. The blocking wrappers let code outside
 * coroutines call those suspend methods. Both paths check the same phrase, so read only looks at
 * the entry that matches the current setting. Failures are logged, not thrown.
 */
package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.draratro.gaus.client.data.GausDeviceAddress
import com.draratro.gaus.client.jvm.StorageContext

import java.io.IOException

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class DeviceAddressStorage(private val context: StorageContext, key: String) :
    com.draratro.gaus.client.storage.DeviceAddressStorage(), StorageInterface {

    /**
     * Both keys are built from the same name; only the stored value type differs.
     */
    private val key = stringPreferencesKey(key)
    private val encryptedKey = byteArrayPreferencesKey(key)

    override suspend fun write(repository: GausDeviceAddress): Unit = runBlocking {
        try {
            if (context.phrase != null) {
                context.dataStore.edit { pref ->
                    pref[encryptedKey] = StorageInterface.encrypt(
                        repository.jsonStringify().toByteArray(Charsets.UTF_8), context.phrase, context.iv
                    )
                }
            } else {
                context.dataStore.edit { pref ->
                    pref[this@DeviceAddressStorage.key] = repository.jsonStringify()
                }
            }
        } catch (ex: IOException) {
            logger.atError().setMessage("write failed").setCause(ex).log()
        }
    }

    override suspend fun read(): GausDeviceAddress? = runBlocking {
        try {
            context.dataStore.data.first().let { preferences ->
                val storedJson = if (context.phrase != null) {
                    StorageInterface.decrypt(preferences[encryptedKey], context.phrase, context.iv)
                        .toString(Charsets.UTF_8)
                } else {
                    preferences[this@DeviceAddressStorage.key]
                }
                // An absent entry and an empty stored string both give null here instead of
                // reaching create.
                if (storedJson.isNullOrEmpty()) {
                    null
                } else {
                    GausDeviceAddress.create(storedJson)
                }
            }
        } catch (ex: Exception) {
            // This catches any Exception, so decryption or parse errors also end in null, while
            // write and emptyStorage catch only IOException.
            logger.atError().setMessage("read failed").setCause(ex).log()
            null
        }
    }

    fun readBlocking(): GausDeviceAddress? = runBlocking { read() }

    suspend fun deviceAddressHasChanged(address: String, protocol: String) {
        // Only the given address and protocol are stored, replacing the entry that the current
        // mode uses.
        write(GausDeviceAddress(address, protocol))
    }

    fun deviceAddressHasChangedBlocking(address: String, protocol: String) = runBlocking {
        deviceAddressHasChanged(address, protocol)
    }

    override fun emptyStorage(): Unit = runBlocking {
        try {
            context.dataStore.edit { pref ->
                // The plain and encrypted keys share one name, so this clears either entry.
                pref.remove(this@DeviceAddressStorage.key)
            }
        } catch (ex: IOException) {
            logger.atError().setMessage("emptyStorage failed").setCause(ex).log()
        }
    }
}
