/*
 * Serializes the update-state repository to JSON and stores it encrypted in a preferences edit.
 * The phrase and IV come from the storage's context, and the value goes under the storage's
 * encrypted key.
 */
package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.MutablePreferences
import com.draratro.gaus.client.internal.simple.state.repository.GausUpdateStateRepository

internal class UpdateStateStorageEncryptedWrite(
    private val storage: UpdateStateStorage,
    private val repository: GausUpdateStateRepository
) {
    // Stores the repository JSON encrypted with the context's phrase and IV.
    suspend operator fun invoke(pref: MutablePreferences) {
        // This writes to encryptedKey, not to the plain key used by the unencrypted writer, so the
        // two forms are kept in separate entries.
        pref[storage.encryptedKey] = StorageInterface.encrypt(
            repository.jsonStringify().toByteArray(),
            storage.context.phrase,
            storage.context.iv
        )
    }
}
