/*
 * Checks single rules of the library in isolation: URL parameter encoding, reading a 200 body over
 * HTTP, report key and type validation, converting a JOSE ECDSA signature to DER, validating
 * signed responses, and the Base64 helpers.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausHttpCommand
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.data.GausParameters
import com.draratro.gaus.client.data.GausReportDataEntity
import com.draratro.gaus.client.data.GausReportHeader
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.exceptions.GausValidationException
import com.draratro.gaus.client.internal.Jwt
import com.draratro.gaus.client.internal.crypto.Base64Utils
import com.draratro.gaus.client.internal.crypto.GausJwtValidation
import com.draratro.gaus.client.internal.connection.jvm.HttpConnection
import com.draratro.gaus.client.internal.crypto.HashUtils
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

class RulesTest {
    @Test
    fun `parameters encode reserved characters of values`() {
        // No parameters give an empty string, with no question mark.
        assertEquals("", GausParameters().getUrlParameters())
        val parameters = GausParameters(linkedMapOf("q" to listOf("a b&c=d/e?#%", "2"), "n" to listOf("x")))
        // A space becomes +, and &, =, /, ?, # and % are percent-encoded. A key with two values
        // repeats as q=...&q=2, and keys keep the map's insertion order.
        assertEquals("?q=a+b%26c%3Dd%2Fe%3F%23%25&q=2&n=x", parameters.getUrlParameters())
    }

    @Test
    fun `HTTP connection reads a 200 body with its line breaks`() = runBlocking {
        val body = "{\n  \"a\": 1\n}\n"
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            val command = GausHttpCommand(method = GausHttpCommand.METHOD.GET, url = "http://localhost:${server.address.port}/",
                headers = GausHttpHeaders(), responseBody = GausHttpCommand.RESPONSEBODY.AS_STRING)
            // The body must come back byte for byte, including the inner and trailing line breaks.
            assertEquals(body, HttpConnection().send(command).body)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `report keys and types follow the validator`() {
        // Accepted here are a dotted type whose last segment starts with an uppercase letter, and
        // a key made of letters, digits, underscore and hyphen.
        GausReportDataEntity("com.example.Event").apply { addStringValue("key_1-A", "v") }
        // Each case breaks one rule: no package, a lowercase type name, a space in a key, a dot in
        // a tag key, or an empty tag key.
        listOf(
            Executable { GausReportDataEntity("Event") },
            Executable { GausReportDataEntity("com.example.event") },
            Executable { GausReportDataEntity("com.example.Event").addIntValue("bad key", 1) },
            Executable { GausReportHeader().addTag("a.b", "v") },
            Executable { GausReportHeader().addTag("", "v") },
        ).forEach { assertThrows(GausConfigurationException::class.java, it) }
    }

    @Test
    fun `Jwt turns a JOSE signature into DER`() {
        // r has its top bit set and needs a leading zero; s has two leading zeros to drop.
        val r = ByteArray(32) { if (it == 0) 0x80.toByte() else 1 }
        val s = ByteArray(32) { if (it < 2) 0 else 0x7f }
        val jose = Base64.getUrlEncoder().withoutPadding().encodeToString(r + s)
        // The last constructor argument is the signature in base64url, and only its DER form is
        // checked.
        val der = Jwt(Jwt.JwtHead(), "", Jwt.JwtPayload(jti = "n"), "", jose).signatureInDerFormat
        // Worked lengths: r gains a zero byte and becomes 33 bytes, while s loses two zeros and
        // becomes 30. Each INTEGER adds a tag byte and a length byte, so the sequence holds
        // 2+33+2+30 = 67 bytes.
        val expected = byteArrayOf(0x30, 67, 0x02, 33, 0) + r + byteArrayOf(0x02, 30) + s.copyOfRange(2, 32)
        assertArrayEquals(expected, der)
    }

    @Test
    fun `GausJwtValidation refuses each mismatch`() {
        // A P-256 key pair, with the PEM wrapping the X.509 encoding of its public key.
        val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getEncoder().encodeToString(keyPair.public.encoded) + "\n-----END PUBLIC KEY-----"
        val publicKey = GausClientPublicKey("kid", pem)
        fun jwt(kid: String = "kid", jti: String = "nonce", statusCode: Int = 200, body: String = "body", etag: String = "etag") =
            SignedJWT(
                JWSHeader.Builder(JWSAlgorithm.ES256).keyID(kid).build(),
                JWTClaimsSet.Builder().jwtID(jti).claim("statusCode", statusCode)
                    .claim("content-sha512", HashUtils.calcSha512(body)).claim("etag", etag).build()
            ).apply { sign(ECDSASigner(keyPair.private as ECPrivateKey)) }.serialize()
        // The expected values are the body text, status 200, the etag and the nonce, each matched
        // by one claim of the token.
        fun validate(jwt: String?) = GausJwtValidation.validateResponseWithPublicKey("body", jwt, publicKey, 200, "etag", "nonce")

        validate(jwt())
        // Each token changes one claim, or the key id, from the valid token. A missing token is
        // refused too.
        listOf(
            jwt(kid = "other"), jwt(jti = "other"), jwt(statusCode = 500), jwt(body = "other"), jwt(etag = "other"), null
        ).forEach { assertThrows(GausValidationException::class.java) { validate(it) } }
    }

    @Test
    fun `Base64Utils agrees with java util Base64`() {
        // Sizes 0 to 5 cover each remainder modulo 3, so no padding, one padding character and two
        // padding characters are all tested.
        for (size in 0..5) {
            val bytes = Random.nextBytes(size)
            val encoded = Base64.getEncoder().encodeToString(bytes)
            assertEquals(encoded, Base64Utils.encode(bytes))
            assertArrayEquals(bytes, Base64Utils.decode(encoded))
            // Strips the padding and swaps + and / for - and _, then expects the standard padded
            // form back.
            assertEquals(encoded, Base64Utils.base64UrlToBase64(encoded.trimEnd('=').replace('+', '-').replace('/', '_')))
        }
    }
}
