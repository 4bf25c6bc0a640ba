package com.draratro.gaus.client.data

import com.draratro.gaus.client.internal.Experimental
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject

/**
 * This class represents the gaus configuration on the client side.
 */
@Serializable
data class GausClientConfiguration(
  val deviceConfiguration: GausDeviceConfiguration? = null,

  /**
   * The GausServer URL.
   */
  val serverUrl: String? = null,

  /**
   * The duration used to check for new update.
   */
  val updateGracePeriod: Long = 1000,

  /**
   * Static parameters of the client.
   */
  val clientStaticParameters: GausParameters? = null,

  /**
   * The client side public key for the device parameters.
   */
  val clientPublicKey: GausClientPublicKey? = null,

  /**
   * Whether we will process device messages or not.
   */
  val isEnableDeviceMessages: Boolean = false,

  /**
   * Register meta data to provide some reference data.
   */
  @Experimental
  val registerMetadata: JsonObject? = null,
) : GausData {

  fun isRegistered(): Boolean {
    // Both keys must be non-null and non-empty; a missing device configuration, missing auth
    // parameters, or an empty string for either key all count as not registered.
    return deviceConfiguration?.deviceAuthParameters?.secretKey?.isNotEmpty() == true &&
      deviceConfiguration?.deviceAuthParameters?.accessKey?.isNotEmpty() == true
  }

  fun usePublicKeyValidation(): Boolean {
    // Without a client public key, validation is off.
    return clientPublicKey?.usePublicKeyValidation() ?: false
  }

  override fun jsonStringify(): String {
    return json().encodeToString(this)
  }

  companion object Factory {

    /**
     * Returns null instead of throwing when the text cannot be decoded, since
     * kotlinx.serialization reports malformed JSON and schema mismatches as
     * IllegalArgumentException subclasses. Other exception types still propagate.
     */
    fun create(json: String): GausClientConfiguration? {
      return try {
        GausData.json().decodeFromString<GausClientConfiguration>(json)
      } catch (ex: IllegalArgumentException) {
        logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
        null
      }
    }

  }

}
