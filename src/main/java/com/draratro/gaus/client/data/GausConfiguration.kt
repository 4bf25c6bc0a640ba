package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * Top-level private, so this logger is visible only within this file.
 */
private val logger = GausLoggerFactory.getLogger("GausConfiguration")
