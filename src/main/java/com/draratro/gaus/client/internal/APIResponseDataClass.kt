package com.draratro.gaus.client.internal

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * This logger is tagged "APIResponseDataClass" and is private, so only this file uses it.
 */
private val logger: GausLogger = GausLoggerFactory.getLogger("APIResponseDataClass")
