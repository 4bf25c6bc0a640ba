package com.draratro.gaus.client.internal

import kotlin.coroutines.CoroutineContext

/**
 * Marks a coroutine context as holding the mutex of [key], so that a nested withReentrantLock on
 * the same mutex runs without locking again.
 */
internal class ReentrantMutexContextElement(
    override val key: ReentrantMutexContextKey
) : CoroutineContext.Element
