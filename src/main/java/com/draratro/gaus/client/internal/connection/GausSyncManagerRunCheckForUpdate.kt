/*
 * Runs one check-for-update cycle. It registers the client if needed and reads the stored item
 * repository. If the last check was within the configured grace period, it waits out the rest of
 * that period. It then builds the request headers and gets a valid session. It merges parameters
 * and calls checkForUpdate. When a manifest comes back, the stored items are replaced by its
 * contents. When the result is null, the stored items are kept and only the check timestamp is
 * renewed.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausRegisterClient
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.data.GausParameters
import com.draratro.gaus.client.internal.connection.GausSyncManager.Companion.logger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

internal suspend fun GausSyncManager.runCheckForUpdate() {

    val config = GausRegisterClient.registerIfNeeded(context)

    val headers = GausHttpHeaders()

    // A null read means nothing is stored yet, so the last-check time falls back to epoch zero and
    // no etag is sent.
    val itemRepository = context.itemStorage.read()
    var lastCheckForUpdateTime = when (itemRepository) {
        null -> Instant.fromEpochMilliseconds(0)
        else -> Instant.fromEpochMilliseconds(itemRepository.lastCheckForUpdateTimeMs)
    }

    // Very unlikely, but system time could have been changed between reads
    if (lastCheckForUpdateTime > Clock.System.now()) {
        // Without this reset, a future timestamp would make the elapsed time negative, and the
        // sleep would be longer than the whole grace period.
        lastCheckForUpdateTime = Instant.fromEpochMilliseconds(0)
    }

    val elapsedTime = Clock.System.now() - lastCheckForUpdateTime
    val gracePeriod = config.updateGracePeriod.toDuration(DurationUnit.MILLISECONDS)
    // Example: the last check was 2 s ago and the grace period is 5000 ms, so 2 s <= 5 s and the
    // call sleeps 3 s; an elapsed time exactly equal to the period gives a zero sleep.
    if (elapsedTime <= gracePeriod) {
        val sleepDuration = gracePeriod - elapsedTime
        logger.atWarn()
            .setMessage("To many check-for-update request, time since last: {} grace period: {} sleep: {}")
            .addArgument(elapsedTime)
            .addArgument(config.updateGracePeriod)
            .addArgument(sleepDuration)
            .log()
        // This suspends the coroutine; if it is cancelled here, no request is made and nothing is
        // written.
        delay(sleepDuration)
    }

    // Both non-null assertions throw if validation is on but the key or its kid is missing.
    if (config.usePublicKeyValidation()) {
        headers.addHeader(
            "x-gaus-kid",
            config.clientPublicKey!!.kid!!
        )
        headers.addHeader(
            "x-gaus-nonce",
            context.nonceGenerator.generateNonce()
        )
    }

    if (context.userLanguage != null) {
        headers.addHeader(
            "Accept-Language",
            context.userLanguage!!.language()
        )
    }


    val clientPublicKey: GausClientPublicKey? =
        if (config.usePublicKeyValidation()) {
            config.clientPublicKey
        } else {null}

    // The notification and If-None-Match headers are added only after this call.
    val gausSession = context.sessionManager.getValidSession(config, headers, context)

    // Get parameters
    val parameters: GausParameters = ConnectionUtil.mergeParameters(
        context.dynamicParameters,
        gausSession.gausClientConfiguration,
        context.deviceIdHandler
    )

    val notificationAddress = context.deviceAddressStorage?.read()
    if (notificationAddress != null) {
        // Path for device address
        headers.addHeader(
            "x-gaus-notification-protocol", notificationAddress.protocol
        )

        headers.addHeader(
            "x-gaus-notification-address", notificationAddress.address
        )
    }

    val eTag = itemRepository?.etag
    if (eTag != null) {
        // If-None-Match etag
        headers.addHeader("If-None-Match", eTag)
    }

    val updateManifest = checkForUpdate(
        gausSession.gausClientConfiguration,
        parameters,
        headers,
        gausSession.gausDeviceSession,
        clientPublicKey
    )

    val updatedItemRepository =
        if (updateManifest != null) {
            // Messaging needs both the configuration flag and a messages block in the manifest;
            // the manifest assertion throws if a result arrives without a manifest.
            val enableMessaging = gausSession.gausClientConfiguration.isEnableDeviceMessages &&
                    updateManifest.manifest!!.messages != null

            // Process configuration
            val deviceMessages = ArrayList(
                if (enableMessaging) {
                    updateManifest.manifest!!.messages!!.queue
                } else {
                    ArrayList()
                }
            )

            // Starting from an empty map means update types missing from the new manifest are
            // dropped rather than kept.
            val newItemRepository = GausItemRepository(
                HashMap(),
                deviceMessages,
                updateManifest.etag,
                if (enableMessaging) {
                    // "0" is stored as the latest message id whenever messaging is off, matching
                    // the fallback used when nothing new arrives.
                    updateManifest.manifest!!.messages!!.latest
                } else {
                    "0"
                },
                Clock.System.now().toEpochMilliseconds()
            )

            // If two items share an updateType, the later one overwrites the earlier one.
            updateManifest.manifest!!.updates.forEach { item ->
                newItemRepository.updateTypeItems[item.updateType] = item
            }

            newItemRepository
        } else {
            // No new manifest; keep the stored items
            GausItemRepository(
                itemRepository?.updateTypeItems ?: HashMap(),
                itemRepository?.deviceMessageItems ?: ArrayList(),
                itemRepository?.etag,
                itemRepository?.latestDeviceMessageId ?: "0",
                Clock.System.now().toEpochMilliseconds()
            )
        }
    // The timestamp written in both branches is what the next call reads as
    // lastCheckForUpdateTimeMs for its grace-period check.
    context.itemStorage.write(updatedItemRepository)
}
