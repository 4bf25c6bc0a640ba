/*
 * Data record pairing a language with a download URL and SHA-512 string.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable

@Serializable
data class GausLanguage (
    val language: String,
    val url: String,
    val sha512: String,
)
