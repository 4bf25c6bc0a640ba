/*
 * Base for client-configuration storage: subclasses supply read and write, and JSON conversion is
 * built on those two.
 */
package com.draratro.gaus.client.storage

import com.draratro.gaus.client.data.GausClientConfiguration

abstract class ClientConfigurationStorage :
    ClientConfigurationStorageReadOnly, GausStorage<GausClientConfiguration> {
    abstract override suspend fun read(): GausClientConfiguration?
    abstract override suspend fun write(repository: GausClientConfiguration)

    /**
     * Yields null when read finds nothing; otherwise it gives the stored configuration's JSON.
     */
    override suspend fun jsonStringify(): String? = read()?.jsonStringify()
    /**
     * Parsing goes to the configuration factory alone and never touches storage.
     */
    override fun parse(json: String): GausClientConfiguration? =
        GausClientConfiguration.Factory.create(json)
}
