package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausRegisterClient
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausDynamicParameters
import com.draratro.gaus.client.handlers.GausHttpClientFactory
import com.draratro.gaus.client.handlers.GausPush
import com.draratro.gaus.client.handlers.GausUserLanguage
import com.draratro.gaus.client.internal.crypto.GausNonceGeneratorInterface
import com.draratro.gaus.client.storage.ClientConfigurationStorageReadOnly
import com.draratro.gaus.client.storage.DeviceAddressStorage
import com.draratro.gaus.client.storage.ItemStorage

/**
 * 接続処理の実行に共通で必要となるパラメーターをまとめたオブジェクト。
 */
internal data class GausContext(
    val sessionManager: GausSessionManager,
    val httpClientManager: GausHttpClientFactory,
    val clientConfigurationStorage: ClientConfigurationStorageReadOnly,
    val itemStorage: ItemStorage,
    val deviceAddressStorage: DeviceAddressStorage?,
    val dynamicParameters: GausDynamicParameters,
    val userLanguage: GausUserLanguage?,
    val registerClient: GausRegisterClient?,
    val gausPush: GausPush?,
    val deviceIdHandler: GausDeviceId?,
    val nonceGenerator: GausNonceGeneratorInterface
)
