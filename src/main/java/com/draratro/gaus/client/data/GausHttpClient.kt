/*
 * Declares a shared string prefix and a one-character divider constant.
 */
package com.draratro.gaus.client.data

/**
 * The backslash keeps the dollar sign literal, not a string template.
 */
const val MULTI_VALUE_PREFIX = "\$Multi:"
const val MULTI_VALUE_DIVIDER = '|'
