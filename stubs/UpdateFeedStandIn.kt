// A plain stand-in for the update feed: a local HTTP server of a feed file that a test or the start writes, so the
// app's update check can run in tests and the start; not the real release site.
package com.melvinor.watchpost.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves [file] at `GET /releases.json` on 127.0.0.1:[port] (0 = any free port; [port] then reads the bound one).
 * The file is read afresh on every request, so rewriting it changes the next answer; the stand-in does not look
 * inside it (the app reads it as `{"format":1,"releases":[…]}`). A missing file answers 404, another path 404 and
 * another method 405. Point the app at [url] (in a debuggable build the launch extra `CCTV_UPDATE_FEED`; in code
 * `UpdateCenter(feed = url)` or `ReleaseFeed.fetch(url, …)`).
 */
class UpdateFeedStandIn(val file: File, port: Int = 0) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "feed-stand-in").apply { isDaemon = true } }

    /** The bound port. */
    val port: Int get() = server.address.port

    /** The feed's address. */
    val url: String get() = "http://127.0.0.1:$port$PATH"

    init {
        server.createContext("/") { exchange -> answer(exchange) }
        server.executor = pool
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        exchange.use {
            it.requestBody.use { body -> body.readBytes() }
            val feed = if (it.requestURI.path == PATH && file.isFile) runCatching { file.readBytes() }.getOrNull() else null
            val status = when {
                it.requestURI.path != PATH -> 404
                it.requestMethod != "GET" && it.requestMethod != "HEAD" -> 405
                feed == null -> 404
                else -> 200
            }
            val reply = if (status == 200) feed!! else ByteArray(0)
            if (status == 200) it.responseHeaders.add("Content-Type", "application/json")
            if (it.requestMethod == "HEAD") {
                it.sendResponseHeaders(status, -1)
            } else {
                it.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
                it.responseBody.use { out -> out.write(reply) }
            }
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        /** Where the feed is served. */
        const val PATH = "/releases.json"
    }
}
