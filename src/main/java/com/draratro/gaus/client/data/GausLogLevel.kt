/*
 * Severity levels ranked by integer, from TRACE at 0 to ERROR at 4.
 */
package com.draratro.gaus.client.data

enum class GausLogLevel (val level: Int) {
    TRACE (0),
    DEBUG (1),
    INFO (2),
    WARNING (3),
    ERROR (4),
}
