package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * One file-level logger shared by everything in this file.
 */
private val logger: GausLogger = GausLoggerFactory.getLogger("GausItem")
