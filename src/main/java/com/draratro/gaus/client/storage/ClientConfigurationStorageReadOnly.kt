/*
 * Narrow view of client-configuration storage that exposes reading only.
 */
package com.draratro.gaus.client.storage

import com.draratro.gaus.client.data.GausClientConfiguration

interface ClientConfigurationStorageReadOnly {
    suspend fun read(): GausClientConfiguration?
}
