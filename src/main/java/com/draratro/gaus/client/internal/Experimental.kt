package com.draratro.gaus.client.internal

/**
 * Indicates the API is currently experimental and may change at any time.
 */
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class Experimental
