/*
 * Stand-in for the SDK's backend servers, which cannot be had here: one small HTTP server on 127.0.0.1 that serves
 * what its data files hold and keeps what it is sent. Tests and examples start it and point the SDK at it with the
 * system property `selmemex.backend` (network.ApiConfig), which keeps each address's path:
 *   /gdpr/<appId>/configuration.json  the app's configuration, data/config/<appId>.json; 404 for an unknown app id,
 *                                     403 for one listed in data/config/blocked.txt
 *   /geolocation                      the country the server was started with
 *   /kinesis/streams/...              daily-active-users events, kept in [dailyActiveUsersEvents]
 *   /subjects                         the preference-link subject store ([SubjectStore])
 *   anything else                     the file of that path under data/vendors (vendor list, translations,
 *                                     disclosures, additional-consent providers), 404 when there is none
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer(val dataDir: File = File("stubs/backend/data"), var country: String = "DE") {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The bodies of the daily-active-users events received, in order. */
    val dailyActiveUsersEvents = CopyOnWriteArrayList<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        mount("/gdpr/") { exchange ->
            val appId = exchange.requestURI.path.removePrefix("/gdpr/").substringBefore('/')
            val blocked = File(dataDir, "config/blocked.txt").takeIf { it.exists() }?.readLines()?.map { it.trim() } ?: emptyList()
            val file = File(dataDir, "config/$appId.json")
            when {
                appId in blocked -> respond(exchange, 403, "")
                file.isFile -> respond(exchange, 200, file.readText())
                else -> respond(exchange, 404, "")
            }
        }
        mount("/subjects", SubjectStore())
        mount("/geolocation") { respond(it, 200, """{"country":"$country"}""") }
        mount("/kinesis/streams/") { exchange ->
            dailyActiveUsersEvents += exchange.requestBody.bufferedReader().readText()
            respond(exchange, 200, "{}")
        }
        mount("/") { exchange ->
            val file = File(dataDir, "vendors" + exchange.requestURI.path)
            if (file.isFile) respond(exchange, 200, file.readText()) else respond(exchange, 404, "")
        }
    }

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
