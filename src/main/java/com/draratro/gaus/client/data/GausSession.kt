package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * This logger is keyed by the name "GausSession" for messages from this file.
 */
private val logger = GausLoggerFactory.getLogger("GausSession")
