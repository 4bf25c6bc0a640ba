/*
 * Report header holding a sequence number, a timestamp and validated string tags, serialized to
 * JSON.
 */
package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.report.GausValidator
import kotlinx.datetime.Clock
import kotlinx.datetime.format
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class GausReportHeader(
    val seqNo: Int = 0,
    val ts: String = Clock.System.now().format(AMAZON_INSTANT_FORMAT),
    private val tags: MutableMap<String, String> = HashMap()
) : GausData {
    constructor(sequenceNumber: Int) : this(seqNo = sequenceNumber)

    /**
     * The key is checked before storing, so a rejected key throws and leaves tags unchanged; a
     * repeated key replaces the earlier value.
     */
    fun addTag(key: String, value: String) {
        GausValidator.keyValidatorOrThrow(key)
        tags[key] = value
    }

    override fun jsonStringify(): String = json().encodeToString(this)
}
