/*
 * Checks the JVM storages made by GausStorageFactory in three ways: a session round trip with and
 * without a phrase, an address written by a separate JVM and read back here, and update-state
 * bookkeeping as seen through dynamicParameters. Each test opens its storages in a new temp folder
 * through Storages or tempDir, so no test sees another's files. The second test runs StorageWriter
 * as a child process with this JVM's classpath.
 */
package com.draratro.gaus.client

import com.draratro.gaus.client.data.GausDeviceAddress
import com.draratro.gaus.client.data.GausDeviceSession
import com.draratro.gaus.client.data.GausItemRepository
import com.draratro.gaus.client.data.GausSessionRepository
import com.draratro.gaus.client.data.GausUpdateTypeItem
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.jvm.GausStorageFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Writes one device address with the phrase "phrase" into the folder given, in its own process.
 */
object StorageWriter {
    /**
     * The child process writes this value and the parent test compares against it, so both sides
     * use one definition.
     */
    val ADDRESS = GausDeviceAddress("device.local", "mqtt")

    @JvmStatic
    fun main(args: Array<String>) {
        // args[0] is the folder with a trailing "/", and the phrase must equal the one the reading
        // test uses. If main throws, the child ends with a non-zero exit code.
        val context = GausStorageFactory.initiateStorage(args[0], "phrase")!!
        GausStorageFactory.getDeviceAddressStorage(context).deviceAddressHasChangedBlocking(ADDRESS.address, ADDRESS.protocol)
    }
}

class StorageTest {
    @Test
    fun `JVM storage round trips plain and encrypted, and a wrong phrase reads null`() = runBlocking {
        val repository = GausSessionRepository(GausDeviceSession("device", "product", "secret-token"), 42)
        // The null pass stores plain data and the "phrase" pass stores encrypted data, and the
        // same assertions run on both.
        for (phrase in listOf(null, "phrase")) {
            val storages = Storages(phrase)
            storages.session.write(repository)
            assertEquals(repository, storages.session.read())
            // ISO_8859_1 maps every byte to one char, so any file content can be searched. The
            // token should appear as raw text only when no phrase is set.
            assertEquals(phrase == null, File(storages.context.dataFile).readText(Charsets.ISO_8859_1).contains("secret-token"))
            if (phrase != null) {
                // A copy of the context with another phrase reads the same file, and it gives null
                // instead of throwing.
                assertNull(GausStorageFactory.getSessionStorage(storages.context.copy(phrase = "wrong")).read())
            }
            storages.session.emptyStorage()
            assertNull(storages.session.read())
        }
    }

    @Test
    fun `stored data outlives the process that wrote it`() {
        // The trailing "/" matches the folder form that Storages passes to initiateStorage.
        val folder = tempDir().path + "/"
        // The child uses the same java command and classpath as this JVM, so StorageWriter and the
        // storage classes load there.
        val java = ProcessHandle.current().info().command().get()
        val writer = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), StorageWriter::class.java.name, folder)
            .inheritIO().start()
        // waitFor returns the exit code. Zero means StorageWriter.main ended without an exception.
        assertEquals(0, writer.waitFor())
        val context = GausStorageFactory.initiateStorage(folder, "phrase")!!
        assertEquals(StorageWriter.ADDRESS, GausStorageFactory.getDeviceAddressStorage(context).readBlocking())
    }

    @Test
    fun `update state storage records, confirms and sends versions`() = runBlocking<Unit> {
        val state = Storages().updateState
        state.isEnableDeviceMessages = true
        // The third argument names the parameter key, so firmware 1.0 appears under "fw".
        state.setPreInstalledUpdateVersion("firmware", "1.0", "fw")
        val modem = GausUpdateTypeItem("modem-2.0", null, 0, null, null, "2.0", "file", "modem", null)
        // The repository lists modem 2.0 and a message id of "7". The next assertion shows that
        // neither one reaches dynamicParameters until it is confirmed or set.
        state.updateState(GausItemRepository(hashMapOf("modem" to modem), latestDeviceMessageId = "7"))
        assertEquals(mapOf("fw" to listOf("1.0"), "latest-device-message-id" to listOf("0")), state.dynamicParameters())
        // Confirming 1.1 replaces 1.0 under "fw". Confirming modem 2.0 adds a "modem" key.
        state.setUpdateVersionAsConfirmed("firmware", "1.1")
        state.setUpdateVersionAsConfirmed("modem", "2.0")
        state.setLatestDeviceMessageId("7")
        assertEquals(
            mapOf("fw" to listOf("1.1"), "modem" to listOf("2.0"), "latest-device-message-id" to listOf("7")),
            state.dynamicParameters()
        )
        assertEquals("7", state.read()!!.latestGausDeviceMessageId)
        // A null version is rejected with GausConfigurationException. runCatching catches it so
        // its type can be asserted.
        assertInstanceOf(GausConfigurationException::class.java,
            runCatching { state.setPreInstalledUpdateVersion("firmware", null) }.exceptionOrNull())
    }
}
