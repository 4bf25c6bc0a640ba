/*
 * Keeps one push web socket per manager. connectWebSocket registers if needed, gets a valid
 * session token and opens a socket to the server's /push path, while closeWebSocket closes the
 * socket and clears it. Both change the socket under one process-wide mutex, and a close reported
 * as an error starts a reconnect on the IO dispatcher.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.GausRegisterClient
import com.draratro.gaus.client.data.GausHttpHeaders
import com.draratro.gaus.client.exceptions.GausAuthenticationException
import com.draratro.gaus.client.exceptions.GausConfigurationException
import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import com.draratro.gaus.client.internal.withReentrantLock
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the client's push web socket: opens it with a valid session on the registered server and
 * hands a close by error to [WebSocketCloseReconnector].
 */
internal class GausWebSocketManager(private val context: GausContext) {
    companion object {
        val logger: GausLogger = GausLoggerFactory.getLogger("GausWebSocketManager")
        /**
         * Declared in the companion, so every manager instance shares this one lock.
         */
        val websocketMutex = Mutex()
    }

    var gausWebSocket: GausWebSocket? = null
        private set

    /**
     * Monotonic mark of the last successful connect: it is set when the manager is constructed and
     * is reset only after connectGausWebSocket returns.
     */
    var socketConnectTime: TimeMark = TimeSource.Monotonic.markNow()
        private set

    private val closeListener = object : GausWebSocketCloseListener {
        override fun onClosed(isError: Boolean) {
            // Only a close by error reconnects. The launch runs in a new scope that is not tied to
            // the caller's coroutine, so it outlives the coroutine that opened the socket.
            if (isError) {
                CoroutineScope(Dispatchers.IO).launch {
                    WebSocketCloseReconnector(this@GausWebSocketManager).reconnect()
                }
            }
        }
    }

    fun setGausWebSocket(webSocket: GausWebSocket?) {
        gausWebSocket = webSocket
    }

    suspend fun connectWebSocket() {
        // The session is obtained as GausClient.doAuthenticate does.
        val clientConfiguration = GausRegisterClient.registerIfNeeded(context)
        val headers = GausHttpHeaders()
        // With public key validation, the key id and a fresh nonce are sent as headers of the
        // session request.
        if (clientConfiguration.usePublicKeyValidation()) {
            headers.addHeader("x-gaus-kid", clientConfiguration.clientPublicKey!!.kid!!)
            headers.addHeader("x-gaus-nonce", context.nonceGenerator.generateNonce())
        }
        val session = context.sessionManager.getValidSession(clientConfiguration, headers, context)
        val token = session.gausDeviceSession.token ?: throw GausAuthenticationException("Invalid token")
        val pushHandler = context.gausPush ?: throw GausConfigurationException("Missing push handler")
        // http becomes ws and https becomes wss.
        val url = session.gausClientConfiguration.serverUrl!!.replaceFirst("http", "ws") + "/push"
        logger.atDebug().log("connect web socket: $url")
        // Only the socket swap is locked, and registration and session lookup above run unlocked.
        // The lock is reentrant, so this also runs from a coroutine that already holds the mutex.
        websocketMutex.withReentrantLock {
            val webSocket = GausWebSocket(pushHandler, token, closeListener, url)
            webSocket.connectGausWebSocket()
            socketConnectTime = TimeSource.Monotonic.markNow()
            gausWebSocket = webSocket
        }
    }

    suspend fun closeWebSocket() {
        websocketMutex.withReentrantLock {
            gausWebSocket?.closeGausWebSocket()
            gausWebSocket = null
        }
    }
}
