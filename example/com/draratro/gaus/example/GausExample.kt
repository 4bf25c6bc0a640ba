package com.draratro.gaus.example

import com.draratro.gaus.client.GausClient
import com.draratro.gaus.client.GausClientBuilder
import com.draratro.gaus.client.GausRegisterClientBuilder
import com.draratro.gaus.client.data.GausClientPublicKey
import com.draratro.gaus.client.data.GausLogLevel
import com.draratro.gaus.client.data.GausProductCredentials
import com.draratro.gaus.client.data.GausReport
import com.draratro.gaus.client.data.GausReportDataEntity
import com.draratro.gaus.client.data.GausReportHeader
import com.draratro.gaus.client.handlers.GausDeviceId
import com.draratro.gaus.client.handlers.GausPush
import com.draratro.gaus.client.jvm.GausStorageFactory
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Runs each job of the library once against a GAUS server.
 *
 * Arguments: <server URL> <product access key> <product secret key> <working folder> [public key file]
 * The public key file holds the key id on its first line, then the PEM.
 */
fun main(args: Array<String>) = runBlocking {
    val workDir = File(args[3]).absoluteFile.apply { mkdirs() }
    // The fifth argument is optional; without it publicKey is null and the register client gets no
    // key. The key id is the text before the first newline and the PEM is everything after it.
    val publicKey = args.getOrNull(4)?.let { File(it).readText() }
        ?.let { GausClientPublicKey(it.substringBefore("\n"), it.substringAfter("\n")) }

    // 1. log level and storage, encrypted with a phrase
    GausClient.setLogLevel(GausLogLevel.WARNING)
    // The `!!` stops the example here when no storage context is made. All four storages below
    // share this one context.
    val context = GausStorageFactory.initiateStorage("$workDir/", "example phrase")!!
    val configurationStorage = GausStorageFactory.getClientConfigurationStorage(context)
    val itemStorage = GausStorageFactory.getGausItemStorage(context)
    val updateStateStorage = GausStorageFactory.getUpdateStateStorage(context)
    // On a first run nothing is registered yet, so this prints null.
    println("1. storage: ${context.dataFile}, stored device access key: " +
        configurationStorage.read()?.deviceConfiguration?.deviceAuthParameters?.accessKey)

    // 2. the pre-installed version, recorded once; the state is sent as parameters
    if (updateStateStorage.read()?.updateState?.get("firmware") == null) {
        updateStateStorage.setPreInstalledUpdateVersion("firmware", "1.0.0")
    }
    updateStateStorage.isEnableDeviceMessages = true
    println("2. update state: ${updateStateStorage.dynamicParameters()}")

    // 3. the register client and the client
    val registerClientBuilder = GausRegisterClientBuilder()
        .addServerUrls(listOf(args[0]))
        .setProductCredentials(GausProductCredentials(args[1], args[2]))
        .setDeviceIdHandler(object : GausDeviceId {
            // The id is fixed, so every run and every copy of the example is the same device to
            // the server.
            override fun deviceId() = "example-device"
        })
        .enableDeviceMessages()
        .setPublicKey(publicKey)
    // The client registers on its first job through the register client builder, so no explicit
    // register call is needed.
    val client = GausClientBuilder()
        .setClientConfigurationStorage(configurationStorage)
        .setItemStorage(itemStorage)
        .setSessionStorage(GausStorageFactory.getSessionStorage(context))
        .setDynamicParameters(updateStateStorage)
        .setRegisterClientBuilder(registerClientBuilder)
        .setGausPush(object : GausPush() {
            override fun onPush(message: String) = println("   pushed: $message")
        })
        .build()
    // This prints only whether a key file was given.
    println("3. client built, public key validation: ${publicKey != null}")

    // 4. check for updates
    client.doCheckForUpdate()
    // The registration metadata is filled once doCheckForUpdate has registered the device.
    println("4. registration metadata: ${configurationStorage.read()?.registerMetadata}")
    itemStorage.getUpdateTypeItems().forEach { println("   update: ${it.updateType} ${it.version} ${it.size} bytes") }
    itemStorage.getAllDeviceMessages().forEach { println("   message: ${it.id} ${it.type} ${it.data}") }
    // After a successful check the item storage holds a repository, so read() is not null here.
    updateStateStorage.updateState(itemStorage.read()!!)

    // 5. download the file packages and confirm their versions
    itemStorage.getUpdateTypeItems().filter { it.packageType == "file" }.forEach { item ->
        val file = File(workDir, "${item.updateType}-${item.version}")
        // The file name carries the version, so a new version does not overwrite an older
        // download. A failed download throws, which skips the confirm on the next line and ends
        // the example.
        client.doDownloadPackage(item.updateType, file.path)
        updateStateStorage.setUpdateVersionAsConfirmed(item.updateType, item.version)
        println("5. downloaded ${file.path} (${file.length()} bytes), confirmed ${item.updateType} ${item.version}")
    }

    // 6. a report with a string, an int, a tag and a file
    val logFile = File(workDir, "example.log").apply { writeText("example log\n") }
    // The event name must be dotted, and its last part must start upper case, or construction
    // throws GausConfigurationException.
    val entity = GausReportDataEntity("com.draratro.example.ExampleEvent").apply {
        addStringValue("state", "running")
        addIntValue("count", 1)
        addTag("source", "example")
        // The file's content is uploaded with the report under this key.
        addFileValue("example.log", logFile.path)
    }
    client.doReport(GausReport(GausReportHeader(1)).apply { addReportDataEntity(entity) })
    println("6. report sent with ${logFile.name}")

    // 7. the web socket
    client.connectWebSocket()
    println("7. web socket connected, waiting 10 s for pushes")
    // Pushes arrive on another thread through onPush while this coroutine waits.
    delay(10_000)
    // Only a close by error starts a reconnect, so this close ends the socket for good.
    client.closeWebSocket()

    // 8. authenticate and re-register
    println("8. token: ${client.doAuthenticate().take(24)}...")
    // Re-registering stores new credentials, so the printed key differs from the one shown in step
    // 1.
    println("   re-registered, new device access key: " +
        client.doReregister().deviceConfiguration?.deviceAuthParameters?.accessKey)
}
