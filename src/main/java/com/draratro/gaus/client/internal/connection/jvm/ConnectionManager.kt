package com.draratro.gaus.client.internal.connection.jvm

import java.net.URL

/*
    todo: use ktor client or equivalent
*/
@Deprecated("")
internal class ConnectionManager : ConnectionManagerInterface {

    @Deprecated("")
    override fun createConnection(url: URL): ConnectionInterface {
        // Each call opens a new connection; nothing is pooled or reused.
        return Connection(url)
    }
}
