/*
 * Factory that HttpConnection.managerInterface holds to obtain each connection.
 */
package com.draratro.gaus.client.internal.connection.jvm

import java.net.URL

@Deprecated("")
interface ConnectionManagerInterface {

    fun createConnection(url: URL): ConnectionInterface
}
