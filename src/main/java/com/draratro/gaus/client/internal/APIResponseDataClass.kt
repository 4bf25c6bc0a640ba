package com.draratro.gaus.client.internal

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * This logger is tagged "APIResponseDataClass" and is internal, so the response and JWT classes of
 * this package share it.
 */
internal val logger: GausLogger = GausLoggerFactory.getLogger("APIResponseDataClass")
