package com.draratro.gaus.client.jvm.storage

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * File-private logger shared by all code in this file, tagged "SessionStorage".
 */
private val logger: GausLogger = GausLoggerFactory.getLogger("SessionStorage")
