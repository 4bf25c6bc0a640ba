/*
 * Holds one report as a serializable record: a validated type, a timestamp, an optional data
 * string, and keyed maps of strings, ints, doubles, tags and hashed files. Files are first queued
 * in tempFiles by name and path, and calcHashOnAllFiles must run before jsonStringify for their
 * SHA-1 references to appear in v_files, since tempFiles is not encoded. Factory.create parses
 * JSON back into an instance.
 */
package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.crypto.HashUtils
import com.draratro.gaus.client.internal.report.GausValidator
import kotlinx.datetime.Clock
import kotlinx.datetime.format
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Implementation of [GausData].
 */
@Serializable
data class GausReportDataEntity(
    val type: String,
    val ts: String = Clock.System.now().format(AMAZON_INSTANT_FORMAT),
    val data: String? = "",

    private val v_strings: MutableMap<String, String> = hashMapOf(),
    private val v_ints: MutableMap<String, Int> = hashMapOf(),
    val v_files: MutableMap<String, ReportFile> = hashMapOf(),
    private val v_floats: MutableMap<String, Double> = hashMapOf(),
    private val v_geo_point: GausGeo? = null,
    private val tags: MutableMap<String, String> = hashMapOf()
) : GausData {

    /**
     * Excluded from JSON; each entry keeps a file's name and path until hashing adds the index and
     * hash.
     */
    @Transient
    val tempFiles: MutableList<TemporaryReportFile> = mutableListOf()

    init {
        // An invalid type throws here, so no instance exists with a rejected type.
        GausValidator.typeValidatorOrThrow(type)
    }

    constructor(type: String) : this(type, "", Clock.System.now().format(AMAZON_INSTANT_FORMAT))

    constructor(type: String, data: String) : this(type, data, Clock.System.now().format(AMAZON_INSTANT_FORMAT))

    /**
     * Reorders into the primary order (type, ts, data), so ("x", "d", "t") gives ts "t" and data
     * "d".
     */
    constructor(type: String, data: String, ts: String) : this(type, ts, data, tags = HashMap())

    fun addStringValue(key: String, value: String) {
        GausValidator.keyValidatorOrThrow(key)
        v_strings[key] = value
    }

    fun addIntValue(key: String, value: Int) {
        GausValidator.keyValidatorOrThrow(key)
        v_ints[key] = value
    }

    fun addDoubleValue(key: String, value: Double) {
        GausValidator.keyValidatorOrThrow(key)
        v_floats[key] = value
    }
    /**
     * Unlike the other adders, the name is not validated, yet it later becomes a v_files key.
     */
    fun addFileValue(fileName: String, filePath: String) {
        tempFiles += TemporaryReportFile(fileName, filePath)
    }
    fun addTag(key: String, value: String) {
        GausValidator.keyValidatorOrThrow(key)
        tags[key] = value
    }

    /**
     * Calculates the sha1 from [TemporaryReportFile] with the file payload.
     * Stores the hashed files at v_files and references the [TemporaryReportFile] with the hashed sha1 at tempFiles.
     * @param index Index stored in every [TemporaryReportFile].
     */
    fun calcHashOnAllFiles(index: Int): Int {
        // Entries are replaced in place; two files with one name both stay in tempFiles, but the
        // later hash wins in v_files.
        tempFiles.forEachIndexed { i, reportFile ->
            val sha = HashUtils.calcSha1FromFile(reportFile.path)
            val hashedFile = ReportFile(sha)
            v_files[reportFile.name] = hashedFile
            tempFiles[i] = reportFile.copy(dataIndex = index, reportFile = hashedFile)
        }
        return tempFiles.size
    }

    override fun jsonStringify(): String = json().encodeToString(serializer(), this)

    companion object Factory {
        fun create(json: String): GausReportDataEntity? =
            try {
                // Malformed JSON raises SerializationException, a subclass of
                // IllegalArgumentException, so it yields null.
                GausData.json().decodeFromString<GausReportDataEntity>(json)
            } catch (ex: IllegalArgumentException) {
                logger.atError()
                    .setMessage("create: Ignoring exception")
                    .setCause(ex)
                    .log()
                null
            }
    }
}
