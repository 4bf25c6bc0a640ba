package com.draratro.gaus.client.jvm.storage

import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.internal.simple.state.repository.GausUpdateStateRepository
import com.draratro.gaus.client.jvm.StorageContext
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * GAUS StorageInterface implementation of the UpdateState.
 *
 * @property context The context provided by the application.
 * @property key The preferences key used in DataStore to store the persisted data.
 */
class UpdateStateStorage(
        internal val context: StorageContext,
        key: String,
) : com.draratro.gaus.client.internal.simple.state.repository.UpdateStateStorage(), StorageInterface {
    /**
     * Both keys are built from the same name string; whether context.phrase is set decides which
     * one read and write use.
     */
    internal val key = stringPreferencesKey(key)
    internal val encryptedKey = byteArrayPreferencesKey(key)

    private val logger = GausLoggerFactory.getLogger("UpdateStateStorage")

    override suspend fun write(repository: GausUpdateStateRepository) {
        // Blocks the calling thread until the DataStore edit has finished, even though this
        // function is suspending.
        runBlocking {
            try {
                // With a phrase set, the state is stored as encrypted bytes, using the phrase and
                // context.iv.
                if (context.phrase != null) {
                    context.dataStore.edit { UpdateStateStorageEncryptedWrite(this@UpdateStateStorage, repository)(it) }
                } else {
                    context.dataStore.edit { UpdateStateStorageWrite(this@UpdateStateStorage, repository)(it) }
                }
            } catch (ex: IOException) {
                logger.atError().setMessage("write failed").setCause(ex).log()
            }
        }
    }

    override suspend fun read(): GausUpdateStateRepository? = runBlocking {
        try {
            // first() takes one snapshot of the current preferences and does not wait for later
            // updates.
            val preference = context.dataStore.data.first()
            val updateStateString = if (context.phrase != null) {
                // encrypted storage
                String(StorageInterface.decrypt(preference[encryptedKey], context.phrase, context.iv))
            } else {
                // normal storage
                preference[key]
            }
            // A missing or empty string both mean that no state is stored, so no repository is
            // created.
            updateStateString.let {
                // GausUpdateState instantiation.
                if (it.isNullOrEmpty()) {
                    null
                } else {
                    GausUpdateStateRepository.create(it)
                }
            }
        } catch (ex: Exception) {
            logger.atError().setMessage("read failed").setCause(ex).log()
            null
        }
    }

    /**
     * Wrap the suspending [read] method in a blocking call.
     *
     * @return The UpdateState restored from storage, or null if nothing is stored or reading fails.
     * @see read
     */
    fun readBlocking(): GausUpdateStateRepository? = runBlocking {
        read()
    }

    /**
     * Wrap the suspending [setUpdateVersionAsConfirmed] method in a blocking call.
     *
     * @param updateType Name String indicating the specific type of Update.
     * @param version New confirmed version.
     * @see setUpdateVersionAsConfirmed
     */
    fun setUpdateVersionAsConfirmedBlocking(updateType: String?, version: String?) {
        runBlocking {
            setUpdateVersionAsConfirmed(updateType, version)
        }
    }

    /**
     * Wrap the suspending [setLatestDeviceMessageId] method in a blocking call.
     */
    fun setLatestDeviceMessageIdBlocking(id: String?) {
        runBlocking {
            setLatestDeviceMessageId(id)
        }
    }

    /**
     * Wrap the suspending [setPreInstalledUpdateVersion] method in a blocking call.
     *
     * @param updateType Name String indicating the specific type of Update.
     * @param version New Pre-Installed Update version.
     * @see setPreInstalledUpdateVersion
     */
    fun setPreInstalledUpdateVersionBlocking(updateType: String?, version: String?) {
        runBlocking {
            setPreInstalledUpdateVersion(updateType, version)
        }
    }

    /**
     * Wrap the suspending [updateState] method in a blocking call.
     *
     * @param gausItemRepository The entity from Server message for specific update state.
     * @see updateState
     */
    fun updateStateBlocking(gausItemRepository: GausItemRepository) {
        runBlocking {
            updateState(gausItemRepository)
        }
    }

    /**
     * Empty the storage.
     */
    override fun emptyStorage() {
        runBlocking {
            try {
                // Only [key] is removed here; [encryptedKey] is built from the same name string.
                context.dataStore.edit {
                    // remove encrypted key, but typed key is same as normal key.
                    it.remove(key)
                }
            } catch (ex: IOException) {
                logger.atError().setMessage("emptyStorage failed").setCause(ex).log()
            }
        }
    }
}
