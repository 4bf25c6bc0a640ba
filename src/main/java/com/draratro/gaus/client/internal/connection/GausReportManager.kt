/*
 * Sends a device report to the server and then uploads the files the server asks for. doReport
 * registers if needed and gets a valid session, then POSTs the report JSON to the device's report
 * endpoint, encrypting it when public-key validation is on. If any files were hashed, it parses
 * the response and hands it to sendReportFiles, which PUTs each matching temporary file to its
 * returned URL. Failures inside the send step are logged and rethrown as
 * GausRetryAndBackoffException, and a failed POST also clears the session token.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausRegisterClient
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausHttpResult
import com.draratro.gaus.client.data.GausReport
import com.draratro.gaus.client.data.ReportResponse
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.exceptions.GausRetryAndBackoffException
import com.draratro.gaus.client.internal.crypto.GausJwtEncryption
import com.draratro.gaus.client.internal.logging.GausLoggerFactory

internal class GausReportManager (private val context: GausContext) {

    suspend fun doReport(report: GausReport) {
        logger.atDebug().log("report start")
        val registration = GausRegisterClient.registerIfNeeded(context)
        val headers = GausHttpHeaders()

        // The !! calls need clientPublicKey and its kid to be set whenever this flag is true;
        // otherwise a NullPointerException is thrown before any request is sent.
        if (registration.usePublicKeyValidation()) {
            headers.addHeader("x-gaus-kid", registration.clientPublicKey!!.kid!!)
            headers.addHeader("x-gaus-nonce", context.nonceGenerator.generateNonce())
        }

        // The same headers object, possibly carrying kid and nonce, is passed to the session
        // lookup and then reused for the report POST.
        val session = context.sessionManager.getValidSession(registration, headers, context)
        val gausConfiguration = session.gausClientConfiguration

        // The returned count drives both the response handling and the upload step: with 0, the
        // body is not read and no files are uploaded.
        val sha1Count = report.calcHashOnAllFiles()

        val parameters = ConnectionUtil.mergeParameters(context.dynamicParameters, gausConfiguration, context.deviceIdHandler)
        try {
            val endpoint =
                gausConfiguration.serverUrl + "/device/" +
                    session.gausDeviceSession.productGUID + "/" +
                    session.gausDeviceSession.deviceGUID + "/report"
            var body = report.jsonStringify()
            var contentType = "application/json"
            // This checks the session's configuration rather than the registration used above, and
            // selects a JOSE body encrypted with that configuration's client public key.
            if (gausConfiguration.usePublicKeyValidation()) {
                contentType = "application/jose"
                body = GausJwtEncryption.encrypt(body, gausConfiguration.clientPublicKey ?: throw GausConfigurationException("Already checked null point"))
            }
            logger.atDebug().setMessage("report body before encrypt: {}").addArgument(report.jsonStringify()).log()
            headers.addHeader("accept", "json")
            headers.addHeader("Content-Type", contentType)
            headers.addHeader("Authorization", "Bearer ${session.gausDeviceSession.token}")
            val gausHttpCommand = GausHttpCommand(
                GausHttpCommand.METHOD.POST,
                endpoint,
                parameters,
                headers,
                body,
                null,
                if (sha1Count > 0) GausHttpCommand.RESPONSEBODY.AS_STRING else GausHttpCommand.RESPONSEBODY.NO_READ,
                null
            )
            logger.atDebug().setMessage("report http request: {}").addArgument(gausHttpCommand.toString()).log()
            val httpClient = context.httpClientManager.createHttpClient()
            val result = httpClient.send(gausHttpCommand)
            logger.atDebug().setMessage("report http result: {}").addArgument(result.toString()).log()
            val responseCode = result.responseCode

            // Only both conditions together count as failure, so either success being true or a
            // 200 code lets the report through; clearing the token forces a new session on the
            // next attempt.
            if (!result.success && responseCode != GausHttpResult.HTTP_OK) {
                context.sessionManager.clearSessionToken()
                throw GausRetryAndBackoffException("Failed to send report with this body: $body", result)
            } else {
                if (sha1Count > 0) {
                    val reportResponse =
                        ReportResponse.Factory.create(result.body!!) ?: throw IllegalArgumentException("Failed to decode json ${result.body}")
                    sendReportFiles(report, reportResponse)
                }
            }
        } catch (e: GausRetryAndBackoffException) {
            logger.atError().setMessage("report failed").setCause(e).log()
            throw e
        } catch (e: Exception) {
            logger.atError().setMessage("report failed unknown").setCause(e).log()
            throw GausRetryAndBackoffException ("Failed to send report", e)
        }
        logger.atDebug().log("report end")
    }

    // Uploads each file the server asked for to the URL it returned for it
    private suspend fun sendReportFiles (report: GausReport, reportResponse: ReportResponse) {
        val tmpReportFiles = report.getAllTemporaryFiles()

        // reportFiles maps each data index to pairs of file name and upload URL.
        for ((dataIndex, fileNameList) in reportResponse.reportFiles) {
            for ((fileName, url) in fileNameList) {
                val headers = GausHttpHeaders()
                // A file matches only when both index and name agree, and the first match wins.
                val reportFile = tmpReportFiles.firstOrNull { it.dataIndex == dataIndex && it.name == fileName }
                if (reportFile != null) {
                    // With no underlying report file, the checksum header is sent empty.
                    val sha1AsBase64 = reportFile.reportFile?.sha1AsBase64() ?: ""
                    headers.addHeader("x-amz-checksum-sha1", sha1AsBase64)
                    val gausHttpCommand = GausHttpCommand(
                        GausHttpCommand.METHOD.PUT,
                        url,
                        null,
                        headers,
                        null,
                        reportFile.path,
                        GausHttpCommand.RESPONSEBODY.NO_READ,
                        null
                    )
                    logger.atDebug().setMessage("Sending report file {}").addArgument(gausHttpCommand.toString()).log()
                    val result = context.httpClientManager.createHttpClient().send(gausHttpCommand)
                    logger.atDebug().setMessage("Result {}").addArgument(result.toString()).log()
                    // The first failed upload throws and stops the remaining uploads.
                    if (!result.success && result.responseCode != GausHttpResult.HTTP_OK) {
                        throw GausRetryAndBackoffException("Failed to send report with this body: $reportFile to $url", result)
                    }
                } else {
                    // A requested file with no local match is logged and skipped without failing
                    // the report.
                    logger.atError().setMessage("Could not find the file for index: {} name: {}").addArgument(dataIndex).addArgument(fileName).log()
                }
            }
        }
    }

    companion object {
        private val logger = GausLoggerFactory.getLogger("GausReportManager")
    }
}
