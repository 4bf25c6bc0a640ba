package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable

/**
 * Name/value pairs for header fields related to
 * an HTTP request or response.
 *
 * @param name the name of the header field
 * @param value the corresponding value for [name]
 *
 * @see ReportFile
 * @see ReportResponse
 */
@Serializable
data class Header(val name: String, val value: String)
