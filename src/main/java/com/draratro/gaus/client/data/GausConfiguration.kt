package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * Internal, so the data classes of this package share this one logger.
 */
internal val logger = GausLoggerFactory.getLogger("GausConfiguration")
