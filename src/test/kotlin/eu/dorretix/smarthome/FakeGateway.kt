package eu.dorretix.smarthome

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

/** A gateway that the test scripts: a JDK HttpServer on loopback, answering "/api/<path>" from [routes]. */
class FakeGateway(port: Int = 0) : AutoCloseable {
    /**
     * body is the request text as JSON, or an empty object when it does not parse; auth is the
     * first Authorization header or null.
     */
    class Call(val method: String, val path: String, val query: String?, val body: JSONObject, val auth: String?)

    val calls = CopyOnWriteArrayList<Call>()
    /** "METHOD path" (path without "/api/" and query) → answer (status, JSON text or ByteArray). */
    val routes = ConcurrentHashMap<String, (Call) -> Pair<Int, Any>>()
    /**
     * Port 0 takes a free port; baseUrl reads back the one bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Every gateway answers info by default; tests replace or remove this route.
        on("GET info") { 200 to """{"product":"iM Smart Home Gateway","gateway_id":"gw1","home":"Testhaus"}""" }
        server.createContext("/") { ex ->
            val text = ex.requestBody.readBytes().decodeToString()
            val call = Call(
                ex.requestMethod, ex.requestURI.path.removePrefix("/api/"), ex.requestURI.rawQuery,
                runCatching { JSONObject(text) }.getOrElse { JSONObject() }, ex.requestHeaders.getFirst("Authorization"),
            )
            calls += call
            val route = routes["${call.method} ${call.path}"]
            // A key with no route answers 404 with an empty JSON object.
            val (status, body) = route?.invoke(call) ?: (404 to "{}")
            // A ByteArray answer is sent as is, anything else as the bytes of its string.
            val bytes = body as? ByteArray ?: body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // Length -1 tells HttpServer there is no body, so an empty answer is closed without
            // writing.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun on(key: String, answer: (Call) -> Pair<Int, Any>) { routes[key] = answer }

    /** Calls of one "METHOD path". */
    fun calls(key: String) = calls.filter { "${it.method} ${it.path}" == key }

    /**
     * stop(0) closes at once without waiting for open exchanges.
     */
    override fun close() = server.stop(0)
}
