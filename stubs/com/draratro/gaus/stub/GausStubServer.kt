/*
 * Stand-in GAUS update server, for the tests and the example only: the real server can't be had
 * here. It serves for real the HTTP and web socket calls the client makes, with one product and
 * state kept in memory: register, host check, authenticate, check for updates (packages from a folder,
 * laid out as <folder>/<updateType>/<version>), device messages and their push over a web socket,
 * reports with file uploads, and downloads. Every answer to a request with x-gaus-kid is signed
 * with an EC P-256 key made at start.
 *
 * Start: GausStubServer <port> <packages folder> <product access key> <product secret key>
 *        <session seconds> <public key file>
 */
package com.draratro.gaus.stub

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.ECDHDecrypter
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.contentType
import io.ktor.server.request.header
import io.ktor.server.request.receiveChannel
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class GausStubServer(
    val port: Int,
    private val packages: File,
    private val productAccessKey: String,
    private val productSecretKey: String,
    private val sessionSeconds: Long,
) {
    class Device(
        val deviceId: String,
        val deviceGUID: String,
        var accessKey: String,
        var secretKey: String,
        var enrollmentParameters: Map<String, List<String>>,
    )

    class Message(val deviceGUID: String, val json: JsonObject)

    val kid: String = UUID.randomUUID().toString()
    val productGUID: String = UUID.randomUUID().toString()
    private val keyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val publicKey = keyPair.public as ECPublicKey
    private val privateKey = keyPair.private as ECPrivateKey

    val publicKeyPem: String = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(publicKey.encoded) +
        "\n-----END PUBLIC KEY-----\n"

    val devices = ConcurrentHashMap<String, Device>()
    val messages = CopyOnWriteArrayList<Message>()
    val reports = CopyOnWriteArrayList<String>()
    val uploads = ConcurrentHashMap<String, ByteArray>()
    private val nextMessageId = AtomicLong(1)
    val sockets = ConcurrentHashMap<String, DefaultWebSocketSession>()

    private val server = embeddedServer(CIO, port = port) {
        install(WebSockets)
        routing {
            post("/register") { register(call) }
            get("/authenticate") { answer(call, HttpStatusCode.OK, """{"host":"ok"}""") }
            post("/authenticate") { authenticate(call) }
            get("/device/{product}/{device}/check-for-updates") {
                deviceOf(call)?.let { checkForUpdates(call, it) }
            }
            post("/device/{product}/{device}/report") {
                deviceOf(call)?.let { report(call) }
            }
            put("/upload/{id}/{name}") { upload(call) }
            get("/packages/{updateType}/{version}") {
                val file = File(packages, "${call.parameters["updateType"]}/${call.parameters["version"]}")
                if (tokenDevice(call) == null) {
                    answer(call, HttpStatusCode.Unauthorized, "")
                } else if (!file.isFile) {
                    answer(call, HttpStatusCode.NotFound, "")
                } else {
                    call.respondBytes(file.readBytes(), ContentType.Application.OctetStream)
                }
            }
            post("/admin/messages") {
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                val device = devices[body.string("deviceId")]
                if (device == null) {
                    answer(call, HttpStatusCode.NotFound, "")
                } else {
                    answer(call, HttpStatusCode.OK, queueMessage(device, body.string("type")!!, body["data"]).toString())
                }
            }
            webSocket("/push") {
                val device = tokenDevice(call)
                if (device == null) {
                    close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "invalid token"))
                } else {
                    sockets[device.deviceGUID] = this
                    try {
                        for (frame in incoming) { /* the client sends nothing */ }
                    } finally {
                        sockets.remove(device.deviceGUID, this)
                    }
                }
            }
        }
    }

    fun start(): GausStubServer {
        server.start(wait = false)
        return this
    }

    fun stop() = server.stop(100, 1000)

    /**
     * Queues a device message under the next id and pushes it to the device's open web socket.
     */
    suspend fun queueMessage(device: Device, type: String, data: JsonElement?): JsonObject {
        val message = buildJsonObject {
            put("id", nextMessageId.getAndIncrement().toString())
            put("data", data ?: JsonObject(emptyMap()))
            put("type", type)
            put("ts", System.currentTimeMillis())
        }
        messages += Message(device.deviceGUID, message)
        sockets[device.deviceGUID]?.send(Frame.Text(message.toString()))
        return message
    }

    private suspend fun register(call: ApplicationCall) {
        val body = Json.parseToJsonElement(call.receiveText()).jsonObject
        val product = body["productAuthParameters"]?.jsonObject
        if (product?.string("accessKey") != productAccessKey || product.string("secretKey") != productSecretKey) {
            return answer(call, HttpStatusCode.Unauthorized, "")
        }
        val deviceId = body.string("deviceId")!!
        val device = devices.getOrPut(deviceId) {
            Device(deviceId, UUID.randomUUID().toString(), "", "", emptyMap())
        }
        device.accessKey = UUID.randomUUID().toString()
        device.secretKey = UUID.randomUUID().toString()
        device.enrollmentParameters = call.request.queryParameters.entries().associate { it.key to it.value }
        answer(call, HttpStatusCode.OK, buildJsonObject {
            put("pollIntervalSeconds", 60)
            putJsonObject("deviceAuthParameters") {
                put("accessKey", device.accessKey)
                put("secretKey", device.secretKey)
            }
            putJsonObject("metadata") { put("deviceGUID", device.deviceGUID) }
        }.toString())
    }

    private suspend fun authenticate(call: ApplicationCall) {
        val credentials = Json.parseToJsonElement(call.receiveText()).jsonObject["deviceAuthParameters"]
        val accessKey = (credentials as? JsonObject)?.string("accessKey")
        val device = devices.values.firstOrNull { it.accessKey == accessKey }
            ?: return answer(call, HttpStatusCode.UnprocessableEntity, "")
        if (device.secretKey != (credentials as JsonObject).string("secretKey")) {
            return answer(call, HttpStatusCode.Unauthorized, "")
        }
        val now = System.currentTimeMillis() / 1000
        val token = sign(JWTClaimsSet.Builder()
            .subject(device.deviceGUID)
            .issueTime(Date(now * 1000))
            .expirationTime(Date((now + sessionSeconds) * 1000))
            .jwtID(UUID.randomUUID().toString())
            .build())
        answer(call, HttpStatusCode.OK, buildJsonObject {
            put("deviceGUID", device.deviceGUID)
            put("productGUID", productGUID)
            put("token", token)
        }.toString())
    }

    private suspend fun checkForUpdates(call: ApplicationCall, device: Device) {
        val parameters = call.request.queryParameters
        val host = "http://" + call.request.header("Host")
        val updates = packages.listFiles { file -> file.isDirectory }.orEmpty().sortedBy { it.name }.mapNotNull { type ->
            val file = type.listFiles { file -> file.isFile }.orEmpty().maxWithOrNull { a, b -> compareVersions(a.name, b.name) }
            if (file == null || file.name == parameters[type.name]) null else buildJsonObject {
                val bytes = file.readBytes()
                put("updateId", "${type.name}-${file.name}")
                put("metadata", JsonNull)
                put("size", bytes.size)
                put("downloadUrl", "$host/packages/${type.name}/${file.name}")
                put("version", file.name)
                put("packageType", "file")
                put("updateType", type.name)
                put("md5", hex("MD5", bytes))
                put("sha512", hex("SHA-512", bytes))
            }
        }
        val latestKnown = parameters["latest-device-message-id"]?.toLongOrNull() ?: 0
        val own = messages.filter { it.deviceGUID == device.deviceGUID }.map { it.json }
        val body = buildJsonObject {
            putJsonArray("updates") { updates.forEach { add(it) } }
            putJsonObject("messages") {
                putJsonArray("queue") { own.filter { it.string("id")!!.toLong() > latestKnown }.forEach { add(it) } }
                put("latest", own.lastOrNull()?.string("id") ?: latestKnown.toString())
            }
        }.toString()
        val etag = "\"" + hex("SHA-256", body.toByteArray()).take(32) + "\""
        if (call.request.header("If-None-Match") == etag) {
            answer(call, HttpStatusCode.NotModified, "", etag)
        } else {
            answer(call, HttpStatusCode.OK, body, etag)
        }
    }

    private suspend fun report(call: ApplicationCall) {
        val text = call.receiveText()
        val report = if (call.request.contentType().match("application/jose")) {
            EncryptedJWT.parse(text).apply { decrypt(ECDHDecrypter(privateKey)) }.jwtClaimsSet.getStringClaim("report")
        } else {
            text
        }
        println("report: $report")
        reports += report
        val host = "http://" + call.request.header("Host")
        val data = Json.parseToJsonElement(report).jsonObject["data"]!!.jsonArray
        answer(call, HttpStatusCode.OK, buildJsonObject {
            putJsonArray("reportFiles") {
                data.forEachIndexed { index, entity ->
                    val files = entity.jsonObject["v_files"]?.jsonObject.orEmpty()
                    if (files.isNotEmpty()) {
                        add(buildJsonObject {
                            put("dataIndex", index)
                            putJsonObject("files") {
                                files.keys.forEach { put(it, "$host/upload/${UUID.randomUUID()}/$it") }
                            }
                        })
                    }
                }
            }
        }.toString())
    }

    private suspend fun upload(call: ApplicationCall) {
        val bytes = call.receiveChannel().toByteArray()
        val sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes))
        if (call.request.header("x-amz-checksum-sha1") != sha1) {
            return answer(call, HttpStatusCode.BadRequest, "")
        }
        uploads[call.parameters["name"]!!] = bytes
        answer(call, HttpStatusCode.OK, "")
    }

    /**
     * The device of the path, when the Bearer token was issued for it; else answers 401.
     */
    private suspend fun deviceOf(call: ApplicationCall): Device? {
        val device = tokenDevice(call)
        if (device == null || device.deviceGUID != call.parameters["device"] || productGUID != call.parameters["product"]) {
            answer(call, HttpStatusCode.Unauthorized, "")
            return null
        }
        return device
    }

    private fun tokenDevice(call: ApplicationCall): Device? = try {
        val jwt = SignedJWT.parse(call.request.header("Authorization")!!.removePrefix("Bearer "))
        val claims = jwt.jwtClaimsSet
        if (jwt.verify(ECDSAVerifier(publicKey)) && claims.expirationTime.after(Date())) {
            devices.values.firstOrNull { it.deviceGUID == claims.subject }
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }

    /**
     * Answers [body]; signed when the request carries x-gaus-kid. The client reads bodies of 200
     * answers only, so the signed content-sha512 of any other answer is that of no body.
     */
    private suspend fun answer(call: ApplicationCall, status: HttpStatusCode, body: String, etag: String? = null) {
        etag?.let { call.response.header("ETag", it) }
        if (call.request.header("x-gaus-kid") != null) {
            val read = if (status == HttpStatusCode.OK) body else ""
            call.response.header("x-gaus-jwt", sign(JWTClaimsSet.Builder()
                .jwtID(call.request.header("x-gaus-nonce"))
                .claim("statusCode", status.value)
                .claim("content-sha512", hex("SHA-512", read.toByteArray()))
                .claim("etag", etag)
                .build()))
        }
        call.respondText(body, ContentType.Application.Json, status)
    }

    private fun sign(claims: JWTClaimsSet): String =
        SignedJWT(JWSHeader.Builder(JWSAlgorithm.ES256).keyID(kid).build(), claims)
            .apply { sign(ECDSASigner(privateKey)) }.serialize()

    private fun JsonObject.string(name: String): String? = (this[name] as? JsonPrimitive)?.content

    private fun hex(algorithm: String, bytes: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    // Compares the numbers in two versions in turn: 1.10 is newer than 1.9.
    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(Regex("\\D+")).mapNotNull { it.toIntOrNull() }
        val y = b.split(Regex("\\D+")).mapNotNull { it.toIntOrNull() }
        return x.zip(y).map { (i, j) -> i.compareTo(j) }.firstOrNull { it != 0 } ?: (x.size - y.size)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = GausStubServer(args[0].toInt(), File(args[1]), args[2], args[3], args[4].toLong())
            File(args[5]).writeText(server.kid + "\n" + server.publicKeyPem)
            println("GAUS stand-in server on port ${server.port}, kid ${server.kid}, public key in ${args[5]}")
            server.start()
            runBlocking { kotlinx.coroutines.awaitCancellation() }
        }
    }
}
