package com.draratro.gaus.client.internal.simple.state.repository

import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.handlers.GausDynamicParameters
import com.draratro.gaus.client.storage.GausStorage

import kotlinx.datetime.Clock

/**
 * Base class for the storage of the versions of update types and the latest message id.
 */
abstract class UpdateStateStorage : GausDynamicParameters, GausStorage<GausUpdateStateRepository> {
    /**
     * Enables to include device-message-id in to parameter.
     */
    var isEnableDeviceMessages = false

    /**
     * Write a repository to storage.
     */
    abstract override suspend fun write(repository: GausUpdateStateRepository)

    /**
     * Read a repository from storage.
     */
    abstract override suspend fun read(): GausUpdateStateRepository?

    override fun parse(json: String): GausUpdateStateRepository? {
        return GausUpdateStateRepository.create(json)
    }

    /**
     * Set a update type information to storage as confirmed.
     */
    suspend fun setUpdateVersionAsConfirmed(updateType: String?, version: String?) {
        val oldRepository = read() ?: GausUpdateStateRepository()
        var item = oldRepository.updateState[updateType]
        if (version != null) {
            // Keeps an existing parameter name so a custom name set by
            // setPreInstalledUpdateVersion survives confirmation; a new entry uses updateType as
            // its name.
            item = GausUpdateStateItem(
                if (item != null) item.parameterName else updateType,
                version,
                Clock.System.now().epochSeconds,
                updateType
            )
        }
        // updateType must be non-null, and when version is null an entry for updateType must
        // already exist; otherwise a NullPointerException is thrown before anything is written.
        oldRepository.updateState[updateType!!] = item!!
        write(oldRepository)
    }

    /**
     * Set a pre-installed update type information to storage.
     *
     * @param parameterName The name of dynamic parameter. Default is [updateType].
     * @throws GausConfigurationException When [version] is null.
     */
    suspend fun setPreInstalledUpdateVersion(updateType: String?, version: String?, parameterName: String?) {
        val oldRepository = read() ?: GausUpdateStateRepository()
        if (version == null) {
            // Thrown before writing, so the stored repository is left unchanged.
            throw GausConfigurationException("Version need to be value")
        }
        // Falls back to updateType when no parameter name is given, e.g. ("fw", "1.0", null) is
        // sent as fw=1.0.
        val item = GausUpdateStateItem(parameterName ?: updateType, version, Clock.System.now().epochSeconds, updateType)
        oldRepository.updateState[updateType!!] = item
        write(oldRepository)
    }

    /**
     * Set device message id to storage.
     */
    suspend fun setLatestDeviceMessageId(id: String?) {
        // A null id throws at the id!! below, before anything is written.
        val oldRepository = read() ?: GausUpdateStateRepository()
        val newRepository = GausUpdateStateRepository(
            oldRepository.updateState,
            oldRepository.latestGausDeviceMessageId,
            id!!
        )
        write(newRepository)
    }

    /**
     * Helper function of [setPreInstalledUpdateVersion(String?, String?, String?)]
     * Parameter name will be defaulted to same with [updateType].
     *
     * @see [setPreInstalledUpdateVersion(String?, String?, String?)]
     */
    suspend fun setPreInstalledUpdateVersion(updateType: String?, version: String?) {
        setPreInstalledUpdateVersion(updateType, version, null)
    }

    /**
     * Update information of state storage when Update Controller is updated.
     */
    suspend fun updateState(gausItemRepository: GausItemRepository) {
        val oldUpdateStateRepository = read() ?: GausUpdateStateRepository()
        gausItemRepository.updateTypeItems.forEach { (_, item) ->
            val storedItem = oldUpdateStateRepository.updateState[item.updateType]
            if (storedItem == null) {
                val gausUpdateStateItem = GausUpdateStateItem(
                    item.updateType,
                    null,
                    0,
                    item.updateType
                )
                // Only unknown update types get an entry, with no confirmed version and time 0, so
                // stored confirmed versions are never overwritten here.
                oldUpdateStateRepository.updateState[item.updateType] = gausUpdateStateItem
            }
        }

        // The device message id is taken from the item repository, while the client's own id is
        // carried over unchanged.
        val newUpdateStateRepository = GausUpdateStateRepository(
            oldUpdateStateRepository.updateState,
            gausItemRepository.latestDeviceMessageId,
            oldUpdateStateRepository.latestClientDeviceMessageId
        )
        write(newUpdateStateRepository)
    }

    override suspend fun dynamicParameters(): Map<String, List<String>> {
        val mergedParameters = HashMap<String, List<String>>()
        val updateStateRepository = read()
        // With nothing stored, the map stays empty, so not even the device message id is sent.
        if (updateStateRepository != null) {
            if (isEnableDeviceMessages) {
                mergedParameters["latest-device-message-id"] = listOf(updateStateRepository.latestClientDeviceMessageId)
            }
            // Entries lacking a parameter name or confirmed version are skipped, so placeholders
            // added by updateState produce no parameter.
            updateStateRepository.updateState.forEach { (_, item) ->
                val name = item.parameterName ?: return@forEach
                val version = item.confirmedVersion ?: return@forEach
                // When two entries share a parameter name, the first one met while iterating the
                // map keeps its value.
                if (!mergedParameters.containsKey(name)) {
                    mergedParameters[name] = listOf(version)
                }
            }
        }

        return mergedParameters
    }

    override suspend fun jsonStringify(): String? {
        return this.read()?.jsonStringify()
    }
}
