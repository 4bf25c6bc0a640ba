/*
 * Holds a device session and the client time at session start as a serializable record, which is
 * written to JSON and read back, with failed reads giving null.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 *
 * Data repository for session handling.
 *
 * @property deviceSession    : Device session
 * @property sessionStartClientTime: client time at session start
 */
@Serializable
data class GausSessionRepository(
    val deviceSession: GausDeviceSession? = null,
    val sessionStartClientTime: Long = 0,
) : GausData {

    companion object Factory {
        fun create(json: String): GausSessionRepository? {
            return try {
                GausData.json().decodeFromString<GausSessionRepository>(json)
            } catch (ex: IllegalArgumentException) {
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                null
            }
        }
    }

    override fun jsonStringify() = json().encodeToString(this)
}
