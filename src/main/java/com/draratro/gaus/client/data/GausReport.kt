package com.draratro.gaus.client.data

import kotlinx.datetime.LocalDate
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

val AMAZON_INSTANT_FORMAT: DateTimeFormat<DateTimeComponents> =
    DateTimeComponents.Format {
        date(LocalDate.Formats.ISO)
        char('T')
        hour()
        char(':')
        minute()
        char(':')
        second()
        char('.')
        // The fraction is always three digits, so a timestamp has millisecond precision, e.g.
        // 2024-01-05T09:03:07.120Z.
        secondFraction(3)
        // The literal 'Z' marks UTC, but it is not an offset field, so the components must already
        // be in UTC when formatted.
        char('Z')
    }

/**
 * Contains header and data information.
 */
@Serializable
data class GausReport(
    /**
     * Header information for this report.
     */
    val header: GausReportHeader,

    /**
     * Data information for this report.
     */
    val data: MutableList<GausReportDataEntity>,

    val version: String = "1.0"
) : GausData {
    /**
     * Creates a report with the given header and no data entities.
     */
    constructor(header: GausReportHeader) : this(header, ArrayList())

    @Suppress("MemberVisibilityCanBePrivate")
    /**
     * Appends specified Data to the collection.
     */
    fun addReportDataEntity(gausReportDataEntity: GausReportDataEntity) {
        // The list is shared with the data property, so additions show up in later serialization
        // and hashing.
        this.data.add(gausReportDataEntity)
    }

    /**
     * Calc hash code of the file on all entities.
     *
     * @return hash code
     */
    fun calcHashOnAllFiles(): Int {
        // Int addition wraps on overflow rather than failing, so large totals stay valid hash
        // values.
        var result = 0
        // Each entity receives its position, so the total depends on entity order as well as
        // content; an empty report gives 0.
        data.forEachIndexed { index, e ->
            result += e.calcHashOnAllFiles(index)
        }
        return result
    }

    /**
     * Collects temporary files of all entities.
     *
     * @return list of all temporary files
     */
    fun getAllTemporaryFiles(): List<TemporaryReportFile> = data.flatMap {
        // Files are returned in entity order and are not deduplicated across entities.
        it.tempFiles
    }

    companion object Factory {
        /**
         * Creates an instance of GausReport type from the JSON string.
         *
         * @param json An instance value represented in JSON format.
         *
         * @return The instance is decoded from JSON.
         */
        fun create(json: String): GausReport? {
            // A malformed or schema-mismatched string yields null instead of throwing;
            // kotlinx.serialization's SerializationException extends IllegalArgumentException, so
            // this catch covers it.
            return try {
                GausData.json().decodeFromString(json)
            } catch (ex: IllegalArgumentException) {
                logger.atError()
                    .setMessage("create: Ignoring exception")
                    .setCause(ex)
                    .log()
                null
            }
        }
    }

    /**
     * Serialize this GausReport as a JSON string.
     *
     * @return JSON string.
     */
    override fun jsonStringify(): String = json().encodeToString(this)
}
