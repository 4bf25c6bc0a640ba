/*
 * Checks configuration strings against fixed regexes and throws GausConfigurationException, naming
 * the rejected value, when one fails.
 */
package com.draratro.gaus.client.internal.report

import com.draratro.gaus.client.exceptions.GausConfigurationException

internal object GausValidator {
    fun keyValidatorOrThrow(key: String) {
        // An empty key fails because of the "+".
        val regex = "^[A-Za-z0-9_-]+$".toRegex()
        if (!regex.matches(key)) {
            throw GausConfigurationException("Key can only contain A-Z,a-z,0-9_- $key")
        }
    }

    fun typeValidatorOrThrow(type: String) {
        // Needs letters or dots, then an uppercase letter, then at least one more letter:
        // "com.app.Item" passes, while "item" and "Item2" fail.
        val regex = "^[a-zA-Z.]+[A-Z][a-zA-Z]+$".toRegex()
        if (!regex.matches(type)) {
            throw GausConfigurationException("Type must follow \"java package name\" ^[a-zA-Z\\.]+[A-Z][a-zA-Z]+$ $type")
        }
    }
}
