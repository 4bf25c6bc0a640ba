/*
 * Stores the update-state repository's JSON as plain text under the storage's key in a preferences
 * edit, with no encryption step.
 */
package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.MutablePreferences
import com.draratro.gaus.client.internal.simple.state.repository.GausUpdateStateRepository

internal class UpdateStateStorageWrite(
    private val storage: UpdateStateStorage,
    private val repository: GausUpdateStateRepository
) {
    suspend operator fun invoke(pref: MutablePreferences) {
        pref[storage.key] = repository.jsonStringify()
    }
}
