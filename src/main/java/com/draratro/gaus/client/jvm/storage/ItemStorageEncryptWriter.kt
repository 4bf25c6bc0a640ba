/*
 * DataStore edit callback that serialises the repository to JSON, encrypts those bytes with the
 * context's phrase and iv, and stores them under the storage's byte-array key.
 */
package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.MutablePreferences

import com.draratro.gaus.client.data.GausItemRepository

class ItemStorageEncryptWriter (
        private val storage : ItemStorage,
        private val repository: GausItemRepository
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(pref: MutablePreferences) {
        pref[storage.encryptedKey] = StorageInterface.encrypt(
                repository.jsonStringify().toByteArray(),
                storage.context.phrase,
                storage.context.iv
        )
    }
}
