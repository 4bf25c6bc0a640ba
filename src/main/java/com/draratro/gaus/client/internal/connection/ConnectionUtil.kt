/*
 * Builds request parameters from the dynamic values, then adds static configuration values for
 * names still unset, then the device id.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausParameters
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausDynamicParameters

internal object ConnectionUtil {
    const val DEVICE_ID = "device-id"

    suspend fun mergeParameters(
        dynamicParameters: GausDynamicParameters,
        clientConfiguration: GausClientConfiguration,
        deviceIdHandler: GausDeviceId?
    ): GausParameters {
        // 受け取ったdynamicParametersからパラメーターを読み込み
        val mergedParameters = GausParameters(dynamicParameters.dynamicParameters().toMutableMap())

        // clientのStaticParametersからパラメーターを読み込んでマージ。同じキーの値の場合はマージ対象となったDynamic Parametersが優先
        clientConfiguration.clientStaticParameters?.parameters?.forEach { (key, value) -> if (!mergedParameters.existParameterName(key)) {
            // Reached only for names absent from the dynamic set, so a static value whose name is
            // already present is dropped.
            mergedParameters.setParameters(key, value)
        }}

        // device-id
        if (deviceIdHandler != null) {
            // Runs after both merges, so this device id is the last value written under this name.
            mergedParameters.setParameter(DEVICE_ID, deviceIdHandler.deviceId())
        }

        return mergedParameters
    }
}
