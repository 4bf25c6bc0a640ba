/*
 * Adapts a java.net HttpURLConnection to ConnectionInterface, passing each call straight to the
 * connection opened from the given URL.
 */
package com.draratro.gaus.client.internal.connection.jvm

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/*
    todo: use ktor client or equivalent
*/
@Deprecated("")
class Connection
internal constructor(url: URL) : ConnectionInterface {
    // openConnection only creates the object; the network request happens when streams or the
    // response code are first requested.
    val urlConnection = url.openConnection() as HttpURLConnection

    override fun disconnect() {
        urlConnection.disconnect()
    }

    override fun getInputStream(): InputStream {
        return urlConnection.inputStream
    }

    override fun getOutputStream(): OutputStream {
        return urlConnection.outputStream
    }

    override fun getResponseCode(): Int {
        return urlConnection.responseCode
    }

    override fun setRequestMethod(method: String) {
        urlConnection.requestMethod = method
    }

    override fun getHeaderField(name: String): String? {
        return urlConnection.getHeaderField(name)
    }

    override fun setDoOutput(doOutput: Boolean) {
        urlConnection.doOutput = doOutput
    }

    override fun setRequestProperty(key: String, value: String) {
        urlConnection.setRequestProperty(key, value)
    }

    // close forwards to disconnect, so a caller's use block releases the underlying connection on
    // every exit path.
    override fun close() {
        disconnect()
    }
}
