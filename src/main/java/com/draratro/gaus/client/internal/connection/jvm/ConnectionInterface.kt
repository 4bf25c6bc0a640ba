/*
 * Lists the connection calls HttpConnection.send makes, so another implementation can be swapped
 * in; being AutoCloseable, it can be scoped with use.
 */
package com.draratro.gaus.client.internal.connection.jvm

import java.io.InputStream
import java.io.OutputStream

@Deprecated("")
interface ConnectionInterface: AutoCloseable {

    fun disconnect()

    fun getInputStream(): InputStream

    fun getOutputStream(): OutputStream

    fun getResponseCode(): Int

    fun setRequestMethod(method: String)

    fun getHeaderField(name: String): String?

    fun setDoOutput(doOutput: Boolean)

    fun setRequestProperty(key: String, value: String)
}
