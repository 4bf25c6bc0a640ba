/*
 * Single-method contract for obtaining a nonce string; GausNonceGenerator implements it.
 */
package com.draratro.gaus.client.internal.crypto

interface GausNonceGeneratorInterface {
    fun generateNonce(): String
}
