/*
 * Serializable release note holding a list of GausLanguage entries.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable

@Serializable
data class GausReleaseNote(val languages: List<GausLanguage>) {
}
