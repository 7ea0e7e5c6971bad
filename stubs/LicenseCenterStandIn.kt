// A plain stand-in for the license center (and the inbox, which lives on the same server): a local HTTP server that
// refuses every request, so the app's licensing and inbox code can run in tests and the start; not the real center.
// It makes no key, lease or purchase code of any kind.
package com.melvinor.watchpost.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Listens on 127.0.0.1:[port] (0 = any free port; [port] then reads the bound one). Every answer is a refusal:
 * `POST /license/v1/<action>` (the `nonce` included) gets 403 with `{"error":"refused"}`, a word the app's
 * refusal list does not know; another method gets 405 and another path 404. Point the app at [url] (in a
 * debuggable build the launch extra `CCTV_LICENSE_SERVER`; in code `PlanAccess.setup(debugServer = url)` or
 * `LicenseClient(url, …)`).
 */
class LicenseCenterStandIn(port: Int = 0) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "license-stand-in").apply { isDaemon = true } }
    private val seen = Collections.synchronizedList(mutableListOf<String>())

    /** The bound port. */
    val port: Int get() = server.address.port

    /** The base URL the app takes as its license server. */
    val url: String get() = "http://127.0.0.1:$port"

    /** The licence actions asked for so far (`nonce`, `signin`, …), in order. */
    val asked: List<String> get() = synchronized(seen) { seen.toList() }

    init {
        server.createContext("/") { exchange -> refuse(exchange) }
        server.executor = pool
        server.start()
    }

    private fun refuse(exchange: HttpExchange) {
        exchange.use {
            // The body is read whole so the connection stays usable, and then not looked at.
            it.requestBody.use { body -> body.readBytes() }
            val path = it.requestURI.path
            val action = path.removePrefix(PREFIX).takeIf { _ -> path.startsWith(PREFIX) && path.length > PREFIX.length }
            val (status, word) = when {
                action == null -> 404 to "not-found"
                it.requestMethod != "POST" -> 405 to "method"
                else -> {
                    seen.add(action)
                    403 to "refused"
                }
            }
            val reply = "{\"error\":\"$word\"}".encodeToByteArray()
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(status, reply.size.toLong())
            it.responseBody.use { out -> out.write(reply) }
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    private companion object {
        const val PREFIX = "/license/v1/"
    }
}
