package com.draratro.gaus.client.internal.connection

/**
 * Listener notified when the WebSocket closes; isError is true for any close code other than a normal close.
 */
interface GausWebSocketCloseListener {
    /**
     * isError is false only for a normal close.
     */
    fun onClosed(isError: Boolean)
}
