package com.draratro.gaus.client.jvm

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.jvm.storage.StorageInterface
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.spec.IvParameterSpec
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import okio.Path.Companion.toPath

data class StorageContext private constructor(
    val dataFile: String,
    val dataStore: DataStore<Preferences>,
    val phrase: String?,
    val iv: IvParameterSpec
) {

    companion object Factory {
        @JvmStatic
        fun configContext(
            filePrefix: String = "",
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
            phrase: String?,
            ivStorageKey: String
        ): StorageContext {

            // With an empty prefix the path is just "gaus.preferences_pb", relative to the working
            // directory; a prefix of "/data/" gives "/data/gaus.preferences_pb".
            val dataFile = "$filePrefix${APP_PREFERENCE_DATASTORE}"
            // The DataStore runs on this scope for as long as it lives; the scope is never
            // cancelled here. One file has one DataStore, which a later context of the same file
            // reuses: DataStore refuses a second active instance on a file.
            // A corrupt file is logged and replaced with empty preferences instead of failing
            // reads, so stored data, including the IV, is lost.
            val dataStore = dataStores.getOrPut(dataFile) {
                val scope = CoroutineScope(dispatcher)
                PreferenceDataStoreFactory.createWithPath(
                    corruptionHandler = ReplaceFileCorruptionHandler(
                        produceNewData = {
                            logger.atError().setMessage("Corrupt file").setCause(it).log()
                            emptyPreferences()
                        }
                    ),
                    scope = scope,
                    produceFile = { dataFile.toPath() }
                )
            }

            // The IV is read from the DataStore before the context exists, so building a
            // context performs storage I/O.
            val iv = StorageInterface.getIv(
                dataStore,
                ivStorageKey
            )
            return StorageContext(
                dataFile,
                dataStore,
                phrase,
                IvParameterSpec(iv)
            )
        }

        private val logger = GausLoggerFactory.getLogger("StorageContext")
        private val dataStores = ConcurrentHashMap<String, DataStore<Preferences>>()
        private const val APP_PREFERENCE_DATASTORE = "gaus.preferences_pb"
    }
}
