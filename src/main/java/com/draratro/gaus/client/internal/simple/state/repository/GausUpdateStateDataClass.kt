package com.draratro.gaus.client.internal.simple.state.repository

import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * Package-level logger, internal, shared by the update state classes, tagged "GausUpdateStateDataClass".
 */
internal val logger = GausLoggerFactory.getLogger("GausUpdateStateDataClass")
