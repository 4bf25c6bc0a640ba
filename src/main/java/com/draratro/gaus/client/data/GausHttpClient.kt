package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

private val logger: GausLogger = GausLoggerFactory.getLogger("GausHttpClient")
/**
 * Prefix marking a multi-value string; the backslash keeps the dollar sign literal.
 */
const val MULTI_VALUE_PREFIX = "\$Multi:"
const val MULTI_VALUE_DIVIDER = '|'
