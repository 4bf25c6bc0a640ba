/*
 * Runs each client job end to end against a Stub server, with fresh Storages holding the
 * configuration, item, session and update-state stores. Tests register through the Stub's register
 * builder, then drive the client built from Storages.builder. They check both what was stored
 * locally and what the Stub's server recorded. The Stub is closed after every test, so no server
 * state carries over.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausClientConfiguration
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausDeviceCredentials
import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.data.GausLogLevel
import com.draratro.gaus.client.data.GausProductCredentials
import com.draratro.gaus.client.data.GausReport
import com.draratro.gaus.client.data.GausReportDataEntity
import com.draratro.gaus.client.data.GausReportHeader
import com.draratro.gaus.client.exceptions.GausAccessDeniedException
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.exceptions.GausRetryAndBackoffException
import com.draratro.gaus.client.exceptions.GausValidationException
import com.draratro.gaus.client.handlers.GausPush
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.internal.logging.GausLoggingEventBuilder
import com.draratro.gaus.client.internal.logging.GausNOPLoggingEventBuilder
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JobsTest {
    /**
     * By default JUnit makes a new instance for each test method, so each test gets its own Stub.
     */
    private val stub = Stub()

    @AfterEach
    fun stop() = stub.close()

    /**
     * Registers once with the given storages and returns the device configuration that register
     * produced.
     */
    private suspend fun register(storages: Storages, publicKey: GausClientPublicKey? = null) =
        stub.registerBuilder(publicKey = publicKey).setClientConfigurationStorage(storages.configuration).build().register()

    private fun accessKey(configuration: GausClientConfiguration?) =
        configuration?.deviceConfiguration?.deviceAuthParameters?.accessKey

    @Test
    fun `register stores the device configuration, signed after the host check`() = runBlocking<Unit> {
        // Runs once without and once with the Stub's public key. Each run uses new storages, so
        // the two registrations share no state.
        for (publicKey in listOf(null, stub.publicKey)) {
            val storages = Storages()
            val deviceConfiguration = register(storages, publicKey)
            val stored = storages.configuration.read()!!
            assertTrue(stored.isRegistered())
            assertEquals(deviceConfiguration, stored.deviceConfiguration)
            assertEquals(stub.server.devices["device-1"]!!.accessKey, accessKey(stored))
            // The stored configuration records whether answers are validated with a public key.
            assertEquals(publicKey != null, stored.usePublicKeyValidation())
        }
        // No host signs for another key id, and wrong product credentials are refused.
        val otherKey = GausClientPublicKey("other-kid", stub.publicKey.publicKeyString)
        // Both refusals surface as GausRetryAndBackoffException rather than a more specific type.
        assertInstanceOf(GausRetryAndBackoffException::class.java, runCatching { register(Storages(), otherKey) }.exceptionOrNull())
        val wrongProduct = stub.registerBuilder().setProductCredentials(GausProductCredentials(PRODUCT_KEY, "wrong"))
        assertInstanceOf(GausRetryAndBackoffException::class.java,
            runCatching { wrongProduct.setClientConfigurationStorage(Storages().configuration).build().register() }.exceptionOrNull())
    }

    @Test
    fun `build refuses a missing storage, and an unregistered device without a register client`() = runBlocking {
        assertInstanceOf(GausConfigurationException::class.java, runCatching { GausClientBuilder().build() }.exceptionOrNull())
        val storages = Storages()
        // builder(null) leaves out the register client, so an unregistered device cannot be built.
        assertInstanceOf(GausConfigurationException::class.java, runCatching { storages.builder(null).build() }.exceptionOrNull())
        register(storages)
        // Once the device is registered, the same builder without a register client builds and
        // authenticates.
        assertTrue(storages.builder(null).build().doAuthenticate().isNotEmpty())
    }

    @Test
    fun `authenticate keeps the session until its token expires`() = runBlocking {
        // A separate Stub with two-second sessions. use closes it, while the shared stub is still
        // closed after the test.
        Stub(sessionSeconds = 2).use { shortStub ->
            val client = Storages().builder(shortStub.registerBuilder()).build()
            val token = client.doAuthenticate()
            // Within the lifetime the stored session is reused, so the same token comes back.
            assertEquals(token, client.doAuthenticate())
            // 2.1 s passes the 2 s lifetime, so the next call must fetch a new token.
            delay(2100)
            assertNotEquals(token, client.doAuthenticate())
        }
    }

    @Test
    fun `authenticate with a wrong device secret is denied`() = runBlocking<Unit> {
        val storages = Storages()
        register(storages)
        val stored = storages.configuration.read()!!
        // Keeps the access key but replaces the secret, so the server knows the device yet refuses
        // the credentials.
        storages.configuration.write(stored.copy(deviceConfiguration = stored.deviceConfiguration!!.copy(
            deviceAuthParameters = GausDeviceCredentials(accessKey(stored)!!, "wrong"))))
        val client = storages.builder(null).build()
        // A wrong secret is denied rather than answered by registering again, unlike the unknown
        // credentials in the next test.
        assertInstanceOf(GausAccessDeniedException::class.java, runCatching { client.doAuthenticate() }.exceptionOrNull())
    }

    @Test
    fun `authenticate with unknown device credentials registers again`() = runBlocking {
        val storages = Storages()
        register(storages, stub.publicKey)
        val stale = accessKey(storages.configuration.read())
        // The same device registers from elsewhere, so the stored credentials are no longer known.
        register(Storages())
        // With a register client, authenticating with unknown credentials registers again and
        // stores the server's current key.
        storages.builder(stub.registerBuilder(publicKey = stub.publicKey)).build().doAuthenticate()
        val renewed = accessKey(storages.configuration.read())
        assertNotEquals(stale, renewed)
        assertEquals(stub.server.devices["device-1"]!!.accessKey, renewed)
    }

    @Test
    fun `re-register renews the device credentials`() = runBlocking {
        val storages = Storages()
        val client = storages.builder(stub.registerBuilder()).build()
        // The first call works from unregistered storages, and each call yields new credentials.
        val first = client.doReregister()
        val second = client.doReregister()
        assertNotEquals(accessKey(first), accessKey(second))
        // doReregister returns the whole configuration it stored.
        assertEquals(second, storages.configuration.read())
    }

    @Test
    fun `check for updates stores items and messages, and keeps them when not modified`() = runBlocking {
        stub.addPackage("firmware", "2.0", Random.nextBytes(100))
        val storages = Storages()
        val client = storages.builder(stub.registerBuilder(publicKey = stub.publicKey)).build()
        client.doCheckForUpdate()
        // The message is queued after the first check, so only the second check can carry it.
        stub.server.queueMessage(stub.server.devices["device-1"]!!, "note", null)
        client.doCheckForUpdate()
        val items = storages.items.read()!!
        assertEquals("2.0", items.updateTypeItems["firmware"]!!.version)
        assertEquals(listOf("1"), items.deviceMessageItems.map { it.id })
        // The id of the newest message received is kept with the items.
        assertEquals("1", items.latestDeviceMessageId)
        client.doCheckForUpdate()
        // A third check with nothing new leaves items and messages as they were. Only the check
        // time changes, so the old time is copied over before comparing.
        assertEquals(items, storages.items.read()!!.copy(lastCheckForUpdateTimeMs = items.lastCheckForUpdateTimeMs))
    }

    @Test
    fun `check for updates sends the update state as parameters`() = runBlocking {
        stub.addPackage("firmware", "2.0", Random.nextBytes(100))
        stub.addPackage("modem", "3.1", Random.nextBytes(100))
        val storages = Storages()
        // Firmware 2.0 is already installed and sent as a parameter, so only modem is offered.
        storages.updateState.setPreInstalledUpdateVersion("firmware", "2.0")
        storages.builder(stub.registerBuilder()).build().doCheckForUpdate()
        assertEquals(setOf("modem"), storages.items.read()!!.updateTypeItems.keys)
    }

    @Test
    fun `check for updates with a refused token drops the session and throws`() = runBlocking {
        val storages = Storages()
        val client = storages.builder(stub.registerBuilder()).build()
        val token = client.doAuthenticate()
        val session = storages.session.read()!!
        // A token the server did not sign, with the same lifetime.
        val forged = token.substringBeforeLast('.') + "." + token.substringAfterLast('.').reversed()
        storages.session.write(session.copy(deviceSession = session.deviceSession!!.copy(token = forged)))
        assertInstanceOf(GausRetryAndBackoffException::class.java, runCatching { client.doCheckForUpdate() }.exceptionOrNull())
        // The device session is dropped so the next job authenticates again, which the following
        // check proves by succeeding.
        assertNull(storages.session.read()!!.deviceSession)
        client.doCheckForUpdate()
    }

    @Test
    fun `item storage answers queries on the stored items and messages`() = runBlocking {
        stub.addPackage("firmware", "2.0", Random.nextBytes(10))
        stub.addPackage("bootloader", "1.0", Random.nextBytes(10))
        val storages = Storages()
        val client = storages.builder(stub.registerBuilder()).build()
        client.doAuthenticate()
        repeat(2) { stub.server.queueMessage(stub.server.devices["device-1"]!!, "note", null) }
        client.doCheckForUpdate()
        // Items are listed in update type order, bootloader before firmware, even though firmware
        // was added first.
        assertEquals(listOf("bootloader", "firmware"), storages.items.getUpdateTypeItems().map { it.updateType })
        assertEquals("2.0", storages.items.getUpdateTypeItem("firmware")!!.version)
        assertNull(storages.items.getUpdateTypeItem("modem"))
        // nextDeviceMessage gives the message after the given id, and null after the last one.
        assertEquals("2", storages.items.nextDeviceMessage("1")!!.id)
        assertNull(storages.items.nextDeviceMessage("2"))
        assertEquals(listOf("1", "2"), storages.items.getAllDeviceMessages().map { it.id })
    }

    @Test
    fun `report is sent as JSON, or as JOSE with a public key, and its file uploaded`() = runBlocking {
        // withIndex gives each round its own device id and a distinct header, count and log
        // content. The second round sends with the public key.
        for ((index, publicKey) in listOf(null, stub.publicKey).withIndex()) {
            val client = Storages().builder(stub.registerBuilder("device-$index", publicKey)).build()
            val file = File(tempDir(), "log.txt").apply { writeText("log $index") }
            val entity = GausReportDataEntity("com.example.LogEvent").apply {
                addStringValue("state", "ok")
                addIntValue("count", index)
                addTag("source", "test")
                addFileValue("log.txt", file.path)
            }
            val report = GausReport(GausReportHeader(index)).apply { addReportDataEntity(entity) }
            client.doReport(report)
            // In both rounds the Stub's server records the report, and it must match the client's
            // own JSON serialization.
            assertEquals(report.jsonStringify(), stub.server.reports.last())
            // The upload is looked up by the file value's name, and its content identifies the
            // round.
            assertEquals("log $index", String(stub.server.uploads["log.txt"]!!))
        }
    }

    @Test
    fun `download saves the package and refuses a SHA-512 mismatch`() = runBlocking<Unit> {
        val bytes = Random.nextBytes(5000)
        // addPackage returns the file the Stub serves, so the test can change the bytes behind the
        // stored checksum.
        val served = stub.addPackage("firmware", "2.0", bytes)
        val client = Storages().builder(stub.registerBuilder()).build()
        client.doCheckForUpdate()
        val target = File(tempDir(), "firmware.bin")
        client.doDownloadPackage("firmware", target.path)
        assertArrayEquals(bytes, target.readBytes())
        // The item still carries the first package's SHA-512, so the second download fails
        // validation.
        served.writeBytes(Random.nextBytes(5000))
        assertInstanceOf(GausValidationException::class.java,
            runCatching { client.doDownloadPackage("firmware", target.path) }.exceptionOrNull())
    }

    @Test
    fun `web socket hands each push to the push handler`() = runBlocking {
        // poll below can wait, with a timeout, for a push that arrives asynchronously.
        val pushes = LinkedBlockingQueue<String>()
        val client = Storages().builder(stub.registerBuilder(), object : GausPush() {
            override fun onPush(message: String) {
                pushes += message
            }
        }).build()
        client.connectWebSocket()
        val device = stub.server.devices["device-1"]!!
        // Waits up to 10 s, polling every 20 ms, until the server holds a socket for the device.
        // This way the message is queued only after the socket is open.
        withTimeout(10_000) {
            while (!stub.server.sockets.containsKey(device.deviceGUID)) delay(20)
        }
        val message = stub.server.queueMessage(device, "note", null)
        // The push text equals the queued message's toString. A timeout gives null, which fails
        // the assertion.
        assertEquals(message.toString(), pushes.poll(10, TimeUnit.SECONDS))
        client.closeWebSocket()
        // Closing clears the socket the client exposes.
        assertNull(client.getWebSocket())
    }

    @Test
    fun `blocking wrappers run the jobs outside coroutines`() {
        stub.addPackage("firmware", "2.0", Random.nextBytes(10))
        // Plain blocking reads and writes over local variables are wrapped into the storages the
        // client uses.
        var stored = GausClientConfiguration()
        val configuration = GausStorageBlocking.createWrapper(object : GausStorageBlocking.ClientConfigurationStorageBlocking {
            override fun read() = stored
            override fun write(repository: GausClientConfiguration) {
                stored = repository
            }
        })
        var storedItems: GausItemRepository? = null
        val items = GausStorageBlocking.ItemStorageBlockingWrapper(object : GausStorageBlocking.ItemStorageBlocking {
            override fun read() = storedItems
            override fun write(repository: GausItemRepository) {
                storedItems = repository
            }
        })
        // buildBlocking gives non-suspending clients, so this test runs without runBlocking.
        stub.registerBuilder().setClientConfigurationStorage(configuration).buildBlocking().register()
        val client = GausClientBuilder().setClientConfigurationStorage(configuration).setItemStorage(items).buildBlocking()
        client.doCheckForUpdate()
        // The check wrote through the wrapper into storedItems, and the blocking query reads from
        // there.
        assertEquals("2.0", items.getUpdateTypeItemBlocking("firmware")!!.version)
        assertTrue(client.doAuthenticate().isNotEmpty())
    }

    @Test
    fun `log level silences the levels below it`() {
        val logger = GausLoggerFactory.getLogger("test")
        try {
            GausClient.setLogLevel(GausLogLevel.ERROR)
            // Below the level, atWarn returns the shared no-op builder, so nothing is built or
            // logged.
            assertSame(GausNOPLoggingEventBuilder.SINGLETON, logger.atWarn())
            assertEquals(GausLogLevel.ERROR, (logger.atError() as GausLoggingEventBuilder).testBuild().level)
        } finally {
            // The level is global, so it is restored for the other tests even if an assertion
            // fails.
            GausClient.setLogLevel(GausLogLevel.DEBUG)
        }
        assertEquals(GausLogLevel.ERROR, (logger.atError() as GausLoggingEventBuilder).testBuild().level)
        // After the restore, debug events are built again.
        assertEquals(GausLogLevel.DEBUG, (logger.atDebug() as GausLoggingEventBuilder).testBuild().level)
    }
}
