/*
 * Connects to a WebSocket URL with a bearer token and a fixed User-Agent header. Each incoming
 * text message is passed to the push handler. Each close is reported to the optional listener,
 * with any non-normal close code flagged as an error. Errors are only logged.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.handlers.GausPush
import com.draratro.gaus.client.internal.logging.GausLogger
import com.draratro.gaus.client.internal.logging.GausLoggerFactory
import java.net.URI
import java.net.URISyntaxException
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ServerHandshake

/**
 * URI parsing throws URISyntaxException for a malformed URL at construction, before any connection
 * is attempted.
 */
class GausWebSocket @Throws(URISyntaxException::class) constructor(
    private val pushHandler: GausPush,
    token: String,
    private val closeListener: GausWebSocketCloseListener? = null,
    webSocketUrl: String,
) : WebSocketClient(URI(webSocketUrl)) {

    companion object {
        private val logger: GausLogger = GausLoggerFactory.getLogger("GausWebSocket")
    }

    /**
     * These headers go into the opening handshake, so they must be set before connectGausWebSocket
     * is called.
     */
    init {
        // Add the Authorization header
        addHeader("Authorization", "Bearer $token")
        addHeader("User-Agent", "gaus-client/0.1.9 (JVM)")
    }

    override fun onOpen(handshakedata: ServerHandshake?) {
        logger.atDebug().log("Connected to WebSocket server")
    }

    override fun onMessage(message: String) {
        // The full message text is logged at debug level both before and after the handler runs.
        logger.atDebug().log("onMessage start: $message")
        pushHandler.onPush(message)
        logger.atDebug().log("onMessage end: $message")
    }

    override fun onClose(code: Int, reason: String, remote: Boolean) {
        logger.atDebug().log("Connection closed. Code: $code, Reason: $reason")
        // Example: code 1000 (normal) gives false, while 1006 gives true.
        closeListener?.onClosed(code != CloseFrame.NORMAL)
    }

    override fun onError(ex: Exception) {
        logger.atDebug().setCause(ex).log("Error occurred: ${ex.message}")
    }

    fun closeGausWebSocket() {
        close()
    }

    fun connectGausWebSocket() {
        // The library's connect() returns without waiting; onOpen or onError reports the outcome
        // later.
        connect()
    }
}
