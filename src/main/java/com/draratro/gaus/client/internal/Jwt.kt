package com.draratro.gaus.client.internal

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * File-level logger shared by everything in this file, tagged "Jwt" in log output.
 */
private val logger: GausLogger = GausLoggerFactory.getLogger("Jwt")
