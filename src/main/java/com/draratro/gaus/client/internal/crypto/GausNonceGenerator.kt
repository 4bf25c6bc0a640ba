/*
 * Produces a new random UUID string as the nonce on each call.
 */
package com.draratro.gaus.client.internal.crypto

import java.util.UUID

internal class GausNonceGenerator : GausNonceGeneratorInterface {
    override fun generateNonce(): String = UUID.randomUUID().toString()
}
