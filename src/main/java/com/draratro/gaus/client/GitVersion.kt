package com.draratro.gaus.client

/**
 * Class to provide the current version of the library.
 */
object GitVersion {
    /**
     * The library version, written as a literal string.
     */
    const val VERSION: String = "0.1.9"
}
