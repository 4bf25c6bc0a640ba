package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.crypto.Base64Utils
import kotlinx.serialization.Serializable

/**
 * Container class for describing a file being
 * reported to GAUS.
 *
 * @param sha1 the SHA-1 digest for the file
 */
@Serializable
data class ReportFile(val sha1: String) {
    /**
     * Access the raw SHA1 digest in Base64 format.
     */
    fun sha1AsBase64(): String = Base64Utils.encode(sha1.hexToByteArray())
}
