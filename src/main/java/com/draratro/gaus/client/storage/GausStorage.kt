/*
 * Generic contract for storing one value of type T and converting it to and from JSON.
 */
package com.draratro.gaus.client.storage

interface GausStorage<T> {
    suspend fun read(): T?
    suspend fun write(repository: T)
    suspend fun jsonStringify(): String?
    fun parse(json: String): T?
}
