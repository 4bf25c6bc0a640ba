package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * Represents a geographic point.
 * The list must contain two double values:
 * the first for longitude (x) and the second for latitude (y)
 */
@Serializable
data class GausGeo(
    private val coordinates: List<Double>,
    private val type: String = "Point"
) : GausData {
    /**
     * Builds the same shape as the primary constructor, keeping longitude first and latitude
     * second, with type fixed to "Point".
     */
    constructor(
        longitude: Double,
        latitude: Double,
    ) : this(listOf(longitude, latitude), "Point")

    /**
     * Serializes this instance, including the private coordinates and type fields.
     */
    override fun jsonStringify() = json().encodeToString(this)
}
