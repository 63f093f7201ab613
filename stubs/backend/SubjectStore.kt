/*
 * Part of the backend stand-in (BackendServer): the preference-link service's subject store. It keeps each subject's
 * data per API key, identifying field and identifying value, with the time it was saved, and answers with both.
 *   GET  subjects?identifyingField=F&identifyingValue=V   the subject's {"data": {...}, "metaData": {"timestamp": T}}
 *   POST subjects {"identifyingField": F, "timestamp": T, "data": {F: V, ...}}   saves it and answers as GET does
 * Both take the API key in the X-Api-Key header. A subject it has no data for, or a request that lacks the key, the
 * field, the value or the time, gets 400 (bad request).
 */
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class SubjectStore : HttpHandler {
    private class Subject(val data: JsonObject, val timestamp: Long)

    private val subjects = ConcurrentHashMap<List<String>, Subject>()
    private val gson = Gson()

    override fun handle(exchange: HttpExchange) {
        val apiKey = exchange.requestHeaders.getFirst("X-Api-Key")
        val subject = when {
            apiKey == null -> null
            exchange.requestMethod == "GET" -> {
                val query = (exchange.requestURI.rawQuery ?: "").split('&').map { it.split('=', limit = 2) }
                    .filter { it.size == 2 }
                    .associate { (name, value) -> name to URLDecoder.decode(value, "UTF-8") }
                val field = query["identifyingField"]
                val value = query["identifyingValue"]
                if (field == null || value == null) null else subjects[listOf(apiKey, field, value)]
            }
            exchange.requestMethod == "POST" -> save(apiKey, exchange.requestBody.reader().readText())
            else -> null
        }
        if (subject == null) {
            BackendServer.respond(exchange, 400, """{"error":"bad request"}""")
        } else {
            val body = JsonObject()
            body.add("data", subject.data)
            body.add("metaData", JsonObject().apply { addProperty("timestamp", subject.timestamp) })
            BackendServer.respond(exchange, 200, gson.toJson(body))
        }
    }

    private fun save(apiKey: String, text: String): Subject? {
        val request = gson.fromJson(text, JsonObject::class.java) ?: return null
        val field = request.get("identifyingField")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        val timestamp = request.get("timestamp")?.takeIf { it.isJsonPrimitive }?.asLong ?: return null
        val data = request.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val value = data.get(field)?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        return Subject(data, timestamp).also { subjects[listOf(apiKey, field, value)] = it }
    }
}
