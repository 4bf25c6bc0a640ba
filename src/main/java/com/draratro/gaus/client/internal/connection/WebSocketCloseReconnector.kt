/*
 * Handles a websocket close by error: it measures the closed socket's uptime, picks a retry delay,
 * clears the manager's socket under the shared websocket mutex, waits, then asks the manager to
 * connect again.
 */
package com.draratro.gaus.client.internal.connection

import com.draratro.gaus.client.internal.withReentrantLock
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

internal class WebSocketCloseReconnector(
    private val manager: GausWebSocketManager
) {
    @OptIn(ExperimentalTime::class)
    suspend fun reconnect() {

        val socketUpTime = manager.socketConnectTime.elapsedNow()

        // Reconnect quickly after a long-lived socket, otherwise back off
        val delayTime = if (socketUpTime > 60.seconds) {
            // An uptime above 60 s, such as 90 s, gives a 100 ms wait; 60 s or less, such as 10 s,
            // gives 30000 ms.
            100L
        } else {
            30.seconds.inWholeMilliseconds
        }

        GausWebSocketManager.logger.atError()
            .log("websocket closed by error, reconnecting, uptime(ms):${socketUpTime.inWholeMilliseconds} delayTime:${delayTime}")

        // The lock is released before the delay, so waiting does not block other mutex users.
        GausWebSocketManager.websocketMutex.withReentrantLock {
            manager.setGausWebSocket(null)
        }

        delay(delayTime)
        manager.connectWebSocket()
    }
}
