/*
 * Base for device-address storage: subclasses supply read and write, and JSON conversion is built
 * on them.
 */
package com.draratro.gaus.client.storage

import com.draratro.gaus.client.data.GausDeviceAddress

abstract class DeviceAddressStorage : GausStorage<GausDeviceAddress> {
    abstract override suspend fun read(): GausDeviceAddress?
    abstract override suspend fun write(repository: GausDeviceAddress)

    /**
     * Yields null when no address is stored.
     */
    override suspend fun jsonStringify(): String? = read()?.jsonStringify()
    override fun parse(json: String): GausDeviceAddress? = GausDeviceAddress.Factory.create(json)
}
