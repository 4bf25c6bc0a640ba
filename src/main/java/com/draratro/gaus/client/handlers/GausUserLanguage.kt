package com.draratro.gaus.client.handlers

/**
 * Handles user language that is going to be used for device registration.
 */
interface GausUserLanguage {

    /**
     * Called by [Gaus] to retrieve an user language
     *
     * @return an user language
     */
    fun language(): String
}
