/*
 * Provides shared test fixtures. tempDir gives a new folder on each call. Stub runs GausStubServer
 * on a free local port with credentials that match PRODUCT_KEY and PRODUCT_SECRET, and exposes a
 * register builder aimed at it. Storages opens every JVM storage on one context and wires them
 * into a GausClientBuilder. Stub is AutoCloseable, so a test can scope the server with use.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausProductCredentials
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausPush
import com.draratro.gaus.client.jvm.GausStorageFactory
import com.draratro.gaus.client.jvm.StorageContext
import com.draratro.gaus.stub.GausStubServer
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files

/**
 * The stub server answers 401 to a register call unless these match the credentials that
 * registerBuilder sends.
 */
const val PRODUCT_KEY = "product-key"
const val PRODUCT_SECRET = "product-secret"

fun tempDir(): File = Files.createTempDirectory("gaus").toFile()

/**
 * The stand-in server on a free local port, with a packages folder of its own.
 */
class Stub(sessionSeconds: Long = 3600) : AutoCloseable {
    val packages = tempDir()
    // ServerSocket(0) gets a free port from the OS. The socket closes at the end of use, and the
    // server then binds that port.
    val server = GausStubServer(ServerSocket(0).use { it.localPort }, packages, PRODUCT_KEY, PRODUCT_SECRET, sessionSeconds).start()
    val url = "http://localhost:${server.port}"
    // This is the server's key id and public key PEM, for tests that pass it to registerBuilder.
    val publicKey = GausClientPublicKey(server.kid, server.publicKeyPem)

    // The server lists packages as <folder>/<updateType>/<version>. For example,
    // addPackage("modem", "2.0", bytes) writes packages/modem/2.0.
    fun addPackage(updateType: String, version: String, bytes: ByteArray): File =
        File(packages, "$updateType/$version").apply { parentFile.mkdirs(); writeBytes(bytes) }

    // Registering the same deviceId again reuses the server's device entry and gives it new access
    // and secret keys.
    fun registerBuilder(deviceId: String = "device-1", publicKey: GausClientPublicKey? = null): GausRegisterClientBuilder =
        GausRegisterClientBuilder()
            .addServerUrls(listOf(url))
            .setProductCredentials(GausProductCredentials(PRODUCT_KEY, PRODUCT_SECRET))
            .setDeviceIdHandler(object : GausDeviceId {
                override fun deviceId() = deviceId
            })
            .enableDeviceMessages()
            .setUpdateGracePeriod(0)
            .setPublicKey(publicKey)

    override fun close() = server.stop()
}

/**
 * The JVM storages of one new working folder, as a device program opens them.
 */
class Storages(phrase: String? = "phrase") {
    /**
     * All storages below share this one context, and with it one folder and one phrase.
     */
    val context: StorageContext = GausStorageFactory.initiateStorage(tempDir().path + "/", phrase)!!
    val configuration = GausStorageFactory.getClientConfigurationStorage(context)
    val items = GausStorageFactory.getGausItemStorage(context)
    val updateState = GausStorageFactory.getUpdateStateStorage(context)
    val session = GausStorageFactory.getSessionStorage(context)
    val deviceAddress = GausStorageFactory.getDeviceAddressStorage(context)

    /**
     * The update-state storage serves as the dynamic parameters source. register and push may be
     * null.
     */
    fun builder(register: GausRegisterClientBuilder?, push: GausPush? = null): GausClientBuilder =
        GausClientBuilder()
            .setClientConfigurationStorage(configuration)
            .setItemStorage(items)
            .setSessionStorage(session)
            .setDeviceAddressStorage(deviceAddress)
            .setDynamicParameters(updateState)
            .setRegisterClientBuilder(register)
            .setGausPush(push)
}
