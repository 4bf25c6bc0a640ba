/*
 * Holds a name and path, with optional data index and ReportFile.
 */
package com.draratro.gaus.client.data

data class TemporaryReportFile(
    val name: String,
    val path: String,
    val dataIndex: Int = -1,
    val reportFile: ReportFile? = null
)
