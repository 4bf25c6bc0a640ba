/*
 * DataStore edit callback that stores the repository's JSON string as plain text under the
 * storage's string key, with no encryption.
 */
package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.MutablePreferences

import com.draratro.gaus.client.data.GausItemRepository

class ItemStorageJsonWriter (
        private val storage : ItemStorage,
        private val repository: GausItemRepository
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(pref: MutablePreferences) {
        pref[storage.key] =repository.jsonStringify()
    }
}
