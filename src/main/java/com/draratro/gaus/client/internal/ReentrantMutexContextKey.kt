/*
 * Data-class context key, equal for any two keys wrapping the same Mutex.
 */
package com.draratro.gaus.client.internal

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

internal data class ReentrantMutexContextKey(val mutex: Mutex) : CoroutineContext.Key<ReentrantMutexContextElement>
