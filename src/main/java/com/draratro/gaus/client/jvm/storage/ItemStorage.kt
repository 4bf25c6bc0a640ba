package com.draratro.gaus.client.jvm.storage

import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * File-private logger; the name tags log entries from item storage.
 */
private val logger = GausLoggerFactory.getLogger("GausItemStorage")
