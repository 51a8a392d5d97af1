/*
 * Sends JSON requests to the backend and turns each answer into a Result. Every repository goes
 * through request, which runs on the shared dispatcher and wraps every failure. mergeWithCloud
 * builds on it for string sets kept both on the device and in the cloud. baseUrl and dispatcher
 * are volatile, so a change from any thread applies to the next request.
 */
package tv.briratec.app.data.repository

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The WiWi backend: JSON over HTTP. */
object WiWiBackend {
    /**
     * The one setting for where the backend runs. By default it is this machine; the tests and
     * the start command point it at the backend stub they start.
     */
    @Volatile
    var baseUrl: String = "http://localhost:8080"

    /** Where requests run: off the main thread. The tests run them on the caller's thread. */
    @Volatile
    internal var dispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Used for both the connect and the read timeout, 10 seconds each.
     */
    private const val TIMEOUT_MILLIS = 10_000

    /**
     * Form encoding is used, so a space in a path part becomes "+".
     */
    internal fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Sends one request off the main thread. A failure to connect, an error status (with the
     * backend's own message) and an unreadable answer all come back as a failed Result.
     */
    internal suspend fun <T> request(
        method: String,
        path: String,
        body: JSONObject? = null,
        parse: (JSONObject) -> T,
    ): Result<T> = withContext(dispatcher) {
        runCatching {
            val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MILLIS
                connection.readTimeout = TIMEOUT_MILLIS
                connection.setRequestProperty("Accept", "application/json")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Kotlin encodes the body as UTF-8, which matches the charset the header
                    // declares.
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // Reading responseCode sends the request and waits for the status line.
                val status = connection.responseCode
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                // errorStream can be null, so a missing body reads as "".
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (status >= 400) {
                    // An error body that is not JSON, or has a blank or missing "error", gives the
                    // generic text. A 503 with an empty body becomes "The WiWi server answered
                    // 503".
                    val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    throw IOException(message?.ifBlank { null } ?: "The WiWi server answered $status")
                }
                // An empty answer is parsed as an empty object, so optX reads return defaults
                // while getX reads throw.
                parse(if (text.isBlank()) JSONObject() else JSONObject(text))
            } finally {
                // The connection is closed even when the status check or parse throws.
                connection.disconnect()
            }
        }
    }

    /**
     * Merges a set kept both on this device and in the user's cloud copy at [path]: the union of
     * both is written back to the cloud and returned for the caller to store.
     */
    internal suspend fun mergeWithCloud(path: String, field: String, local: Set<String>): Result<Set<String>> =
        request("GET", path) { json ->
            val cloud = json.optJSONArray(field) ?: JSONArray()
            // The result is the local set united with the cloud entries. Duplicates collapse, so
            // local {a, b} and cloud [b, c] give {a, b, c}.
            local + List(cloud.length()) { cloud.getString(it) }
        }.mapCatching { merged ->
            request("PUT", path, JSONObject().put(field, JSONArray(merged.toList()))) {}.getOrThrow()
            // The union is returned only after the PUT succeeds. Otherwise the Result fails and
            // callers store nothing.
            merged
        }
}
