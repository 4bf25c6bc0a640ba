/*
 * Holds the file-level logger that the storage class uses to record failed reads, writes and
 * clears.
 */
@file:JvmName("DeviceAddressStorageKt")

package com.draratro.gaus.client.jvm.storage

import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

internal val logger: GausLogger = GausLoggerFactory.getLogger("DeviceAddressStorage")
