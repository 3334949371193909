// Replacement for the Quimera backend, which can't be had here: a small HTTP server on loopback,
// its state in memory, answering config, login, first_open, open_app and purchase in the
// backend's response shape. The events it hands out come from events.json beside it.
package com.milavia.quimera.stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The backend on loopback at the given port (0: any free one).
 */
class QuimeraBackend(port: Int = 0) {
    /**
     * An accepted call: the event and the params it carried.
     */
    data class Record(val event: String, val params: Map<String, String>)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokensByUser = ConcurrentHashMap<String, Map<String, String>>()
    private val events: List<MutableMap<String, Any>> = javaClass.getResource("events.json")!!.readText()
        .let { gson.fromJson(it, object : TypeToken<List<MutableMap<String, Any>>>() {}.type) }

    val records: MutableList<Record> = CopyOnWriteArrayList()
    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port/"

    init {
        server.createContext("/") { handle(it) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        val body = exchange.requestBody.reader().readText()
        val params: Map<String, String> =
            if (body.isBlank()) emptyMap() else gson.fromJson(body, object : TypeToken<Map<String, String>>() {}.type)
        val (code, answer) = when (path) {
            "init/config" -> 200 to config(exchange)
            "init/login" -> 200 to login(params)
            "init/first_open", "init/open_app", "purchases/purchase" ->
                event(path.substringAfter('/'), exchange.requestHeaders.getFirst("api_token"), params)
            else -> error(404, "005", "Unknown endpoint $path")
        }
        println("backend: ${exchange.requestMethod} ${exchange.requestURI.path} -> $code")
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * The events, each pointing at the address this server was reached at.
     */
    private fun config(exchange: HttpExchange): Map<String, Any?> {
        val host = exchange.requestHeaders.getFirst("Host") ?: "localhost:$port"
        val eventsList = events.map {
            it + mapOf("protocol" to "http", "base" to host.substringBeforeLast(':'), "port" to host.substringAfterLast(':'))
        }
        val data = mapOf(
            "date" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()),
            "json_version" to "1",
            "sdk_v" to exchange.requestHeaders.getFirst("sdk_v"),
            "events_list" to eventsList
        )
        return mapOf("status" to "OK", "data" to data)
    }

    /**
     * Registers a new user when user_id is empty, and issues new tokens.
     */
    private fun login(params: Map<String, String>): Map<String, Any> {
        val userId = params["user_id"].takeUnless { it.isNullOrEmpty() } ?: UUID.randomUUID().toString()
        val tokens = mapOf("api_token" to UUID.randomUUID().toString(), "game_operation" to UUID.randomUUID().toString())
        tokensByUser[userId] = tokens
        records.add(Record("login", params))
        return mapOf("status" to "OK", "data" to mapOf("user_id" to userId), "tokens" to tokens)
    }

    /**
     * Records an event of a user whose api_token is the one last issued to it.
     */
    private fun event(name: String, apiToken: String?, params: Map<String, String>): Pair<Int, Map<String, Any>> {
        val tokens = tokensByUser[params["user_id"]]
        if (tokens == null || tokens["api_token"] != apiToken) return error(401, "003", "Invalid api_token")
        if (name == "purchase" && params["response_code"].isNullOrEmpty()) return error(400, "002", "Missing response_code")
        records.add(Record(name, params))
        return 200 to mapOf("status" to "OK", "data" to emptyMap<String, String>(), "tokens" to tokens)
    }

    private fun error(code: Int, errorValue: String, msg: String) = code to mapOf(
        "status" to "ERROR",
        "data" to mapOf("error_value" to errorValue, "code" to code.toString(), "msg" to msg)
    )
}
