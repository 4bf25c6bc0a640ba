package com.draratro.gaus.client.handlers

/**
 * Handles device ID that is going to be used for device registration.
 */
interface GausDeviceId {

    /**
     * Called by [Gaus] to retrieve a device ID
     *
     * @return a Gaus device ID
     */
    fun deviceId(): String
}
