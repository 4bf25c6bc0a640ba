/*
 * Downloads the package for one update type and verifies it. It reads the item storage and looks
 * up the entry for the update type, and it only accepts packages whose type is "file". It then
 * gets a client configuration from GausRegisterClient.registerIfNeeded and a valid session, and
 * uses the session token as a Bearer Authorization header. A GET to the entry's download URL
 * writes the response body into resultFile. The file's SHA-512 must equal the manifest value,
 * otherwise a GausValidationException is thrown after the file is already written.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausRegisterClient
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.exceptions.GausValidationException
import com.draratro.gaus.client.internal.Experimental
import com.draratro.gaus.client.internal.crypto.HashUtils
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

/**
 * Downloads update packages from the server.
 */
internal class GausDownloadManager(private val context: GausContext) {
    companion object {
        private val logger = GausLoggerFactory.getLogger("GausDownloadManager")
    }

    /**
     * Downloads and stores the file of the specified update type.
     */
    @Experimental
    suspend fun doDownloadPackage(updateType: String, resultFile: String) {
        logger.atDebug()
            .setMessage("[doDownloadPackage] retrieve file from update type: {}  resultFile: {}")
            .addArgument(updateType).addArgument(resultFile).log()
        val itemRepository = context.itemStorage.read()
        // A null read result fails here with an IllegalStateException rather than a Gaus exception
        // type.
        checkNotNull(itemRepository) { "Missing item storage" }
        // An update type with no entry in the storage is reported as a configuration problem, not
        // a missing file.
        val updateObject = itemRepository.updateTypeItems[updateType]
            ?: throw GausConfigurationException("Missing update type $updateType in item storage")

        // Check type of package, only does effort to download type "file"
        val packageType = updateObject.packageType
        if ("file" != packageType) {
            throw GausConfigurationException("Not possible to download packageType: $packageType")
        }

        // Create headers
        val headers = GausHttpHeaders()
        val clientConfiguration = GausRegisterClient.registerIfNeeded(context)
        // The session lookup gets its own empty GausHttpHeaders, separate from the headers object
        // sent with the download.
        val session =
            context.sessionManager.getValidSession(clientConfiguration, GausHttpHeaders(), context)
        headers.addHeader("Authorization", "Bearer " + session.gausDeviceSession.token)

        // GET file using the http download url and save it to resultFile
        val cmd = GausHttpCommand(
            GausHttpCommand.METHOD.GET,
            requireNotNull(updateObject.downloadUrl),
            null,
            headers,
            null,
            null,
            GausHttpCommand.RESPONSEBODY.AS_FILE,
            resultFile
        )
        logger.atDebug()
            .setMessage("[doDownloadPackage] start download: {}  ")
            .addArgument(cmd.toString()).log()
        val client = context.httpClientManager.createHttpClient()
        // The returned GausHttpResult is not inspected, so whether the download succeeded is
        // judged only by the hash check below.
        client.send(cmd)
        logger.atDebug().setMessage("[doDownloadPackage] done").log()

        // Validate download by comparing calculated sha512 with the sha512 in update manifest
        val fileHash = HashUtils.calcSha512FromFile(resultFile)
        // This is plain equality between the computed hash and updateObject.sha512, so any
        // difference in their values counts as a mismatch.
        if (fileHash == updateObject.sha512) {
            logger.atDebug().log("[doDownloadPackage] validation ok")
        } else {
            throw GausValidationException("The download file " + fileHash + " does not have the same checksum" + " as the manifest " + updateObject.sha512)
        }
    }
}
