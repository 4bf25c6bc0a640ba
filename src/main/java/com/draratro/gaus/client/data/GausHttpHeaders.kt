/*
 * Holds an ordered list of name/value header pairs and serializes itself to JSON through
 * kotlinx.serialization. Lookups return the first header whose name matches.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class GausHttpHeaders(
    val headers: MutableList<Header> = mutableListOf()
) : GausData {
    companion object {
        const val X_GAUS_JWT = "x-gaus-jwt"
        const val X_GAUS_KID = "x-gaus-kid"
        const val X_GAUS_NONCE = "x-gaus-nonce"
        const val USER_AGENT = "User-Agent"
        const val ETAG = "ETag"
    }

    /**
     * Throws NullPointerException when no x-gaus-nonce header is present.
     */
    val nonce: String
        get() = getHeaderValue(X_GAUS_NONCE)!!

    fun addHeader(name: String, value: String) {
        // Appends without replacing, so duplicate names can coexist and only the earliest one is
        // returned by getHeaderValue.
        headers.add(Header(name, value))
    }

    // Header names are matched case-insensitively
    fun getHeaderValue(headerName: String): String? {
        return headers.find { it.name.lowercase() == headerName.lowercase() }?.value
    }

    override fun jsonStringify(): String {
        return json().encodeToString(this)
    }

}
