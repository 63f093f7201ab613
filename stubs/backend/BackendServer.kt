/*
 * Stand-in for the SDK's backend servers, which cannot be had here: one small HTTP server on 127.0.0.1 that serves
 * what its data files hold and keeps what it is sent. Tests and examples start it and point the SDK at it with the
 * system property `selmemex.backend` (network.ApiConfig).
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendServer(val dataDir: File = File("stubs/backend/data")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Serves [handler] for every path below [path]. */
    fun mount(path: String, handler: HttpHandler): BackendServer = apply { server.createContext(path, handler) }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        fun respond(exchange: HttpExchange, status: Int, body: String) {
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
    }
}
