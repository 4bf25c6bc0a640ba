package com.draratro.gaus.client.internal.simple.state.repository

import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * File-level logger, private to this file, tagged "GausUpdateStateDataClass".
 */
private val logger = GausLoggerFactory.getLogger("GausUpdateStateDataClass")
