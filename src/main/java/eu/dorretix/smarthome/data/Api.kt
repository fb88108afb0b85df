package eu.dorretix.smarthome.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HTTP-Client der Zentrale: jeder Pfad liegt unter "$baseUrl/api/".
 * Transportfehler kommen als IOException, eine Zeitüberschreitung als SocketTimeoutException.
 */
class Api(private val baseUrl: String, private val token: String? = null) {

    /** Antwort der Zentrale; [json] ist leer, wenn der Body kein JSON ist. */
    class Response(val status: Int, val json: JSONObject) {
        val ok: Boolean get() = status in 200..299
        val error: String get() = json.optString("error")
    }

    /** GET mit Standard-Timeouts. */
    suspend fun get(path: String): Response = request("GET", path, null, CONNECT_MS, READ_MS)

    /** POST eines JSON-Bodys mit Standard-Timeouts. */
    suspend fun post(path: String, body: JSONObject = JSONObject()): Response =
        request("POST", path, body, CONNECT_MS, READ_MS)

    /** POST für langsame Aufrufe (z. B. Mailversand), [timeoutMs] als Lese-Timeout. */
    suspend fun postSlow(path: String, body: JSONObject, timeoutMs: Int = 60_000): Response =
        request("POST", path, body, CONNECT_MS, timeoutMs)

    /** Rohdaten (Bilder, Fotos); null bei einer Fehlerantwort. */
    suspend fun bytes(path: String): ByteArray? = withContext(Dispatchers.IO) {
        val conn = open("GET", path, CONNECT_MS, READ_MS)
        try {
            if (conn.responseCode in 200..299) conn.inputStream.use { it.readBytes() } else null
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun request(
        method: String,
        path: String,
        body: JSONObject?,
        connectMs: Int,
        readMs: Int,
    ): Response =
        withContext(Dispatchers.IO) {
            val conn = open(method, path, connectMs, readMs)
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = conn.responseCode
                val stream = if (status >= 400) conn.errorStream else conn.inputStream
                val text = stream?.use { it.readBytes().decodeToString() } ?: ""
                Response(status, runCatching { JSONObject(text) }.getOrElse { JSONObject() })
            } finally {
                conn.disconnect()
            }
        }

    private fun open(method: String, path: String, connectMs: Int, readMs: Int): HttpURLConnection =
        (URL("$baseUrl/api/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectMs
            readTimeout = readMs
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    companion object {
        private const val CONNECT_MS = 5_000
        private const val READ_MS = 10_000
        /** Produktname, mit dem sich die Zentrale unter GET info meldet. */
        private const val PRODUCT = "iM Smart Home Gateway"

        /** true, wenn unter [base] eine Zentrale antwortet; false bei jedem Fehler. */
        suspend fun isGateway(base: String): Boolean = probe(base, 3_000) != null

        /** GET info mit kurzen Timeouts; liefert das JSON nur, wenn dort eine Zentrale antwortet. */
        internal suspend fun probe(base: String, timeoutMs: Int): JSONObject? = try {
            Api(base).request("GET", "info", null, timeoutMs, timeoutMs).json
                .takeIf { it.optString("product") == PRODUCT }
        } catch (e: Exception) {
            null
        }
    }
}
