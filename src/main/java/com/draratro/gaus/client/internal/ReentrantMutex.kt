/*
 * Makes Mutex locking reentrant by tagging the coroutine context while this mutex's lock is held.
 */
package com.draratro.gaus.client.internal

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> Mutex.withReentrantLock(block : suspend () -> T) : T {
    // Keys built from the same mutex are equal as data-class values, so nested calls find the tag.
    val key = ReentrantMutexContextKey(this)
    // 現在のコンテキストで既にこのMutexのロックを保持している場合はロックせずにそのまま実行する。
    return if (coroutineContext[key] != null) {
        block()
    } else {
        withContext(ReentrantMutexContextElement(key)) {
            withLock { block() }
        }
    }
}
