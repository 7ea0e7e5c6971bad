// The TCP listener the camera stand-ins share: it accepts on 127.0.0.1, serves each connection on a daemon
// thread of its own and closes them all with itself. A test helper, not part of the app.
package com.melvinor.watchpost.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

/** Listens on 127.0.0.1:[port] (0 = any free port; the bound one is in [port]) and hands each connection to [serve]. */
class LoopbackServer(port: Int, name: String, private val serve: (Socket) -> Unit) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int = server.localPort
    private val sockets: MutableSet<Socket> = Collections.synchronizedSet(HashSet())
    @Volatile
    var closed = false
        private set

    init {
        Thread({ acceptLoop(name) }, "$name-$port").apply { isDaemon = true }.start()
    }

    override fun close() {
        closed = true
        runCatching { server.close() }
        synchronized(sockets) { sockets.toList() }.forEach { runCatching { it.close() } }
    }

    private fun acceptLoop(name: String) {
        while (!closed) {
            val s = try { server.accept() } catch (_: Exception) { break }
            sockets.add(s)
            Thread({
                try { serve(s) } catch (_: Exception) {
                } finally {
                    sockets.remove(s)
                    runCatching { s.close() }
                }
            }, "$name-conn").apply { isDaemon = true }.start()
        }
    }
}
