package com.draratro.gaus.client.handlers

import com.draratro.gaus.client.internal.Experimental

/**
 * Provides a method interface for handling a push notification. This feature might
 * be updated in the future.
 */
@Experimental
abstract class GausPush {

    /**
     * Called by [Gaus] when it receives the push message.
     *
     * @param message push message
     */
    abstract fun onPush(message: String)
}
