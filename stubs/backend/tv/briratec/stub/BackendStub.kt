// Stand-in for the WiWi backend (not reachable here): a small HTTP server for tests and the start command.
// It serves the countries, channels and categories found in its data folder, runs the TV pairing flow
// and keeps per-user cloud copies in memory. Only the JDK's HttpServer and org.json are used.
package tv.briratec.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Serves loopback requests on daemon threads, routing each path to a handler; an HttpError becomes
 * its status with a JSON error body. Catalog data is read once by start, while pairings and cloud
 * copies live in concurrent maps keyed by code or by uid and region joined with a NUL character. A
 * pairing made by POST /pairing is completed by the phone or completePairing, polled with GET
 * until completed, and kept until POST finish removes it; an expired one is reported but never
 * dropped. baseUrl, and so each new pairing's QR payload, needs start to have run.
 */
class BackendStub(
    private val dataDir: File = File("stubs/backend/data"),
    private val pairingTtlMillis: Long = 5 * 60_000L,
) {
    private class HttpError(val status: Int, message: String) : RuntimeException(message)

    private data class Pairing(val createdAtMillis: Long, val googleIdToken: String?)

    private enum class PairingState { PENDING, COMPLETED, EXPIRED }

    /** Data read from [dataDir] by [start]. */
    private class Data(
        val countries: JSONArray,
        val channels: Map<String, JSONArray>,
        val categories: Map<String, JSONArray>,
    )

    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null
    @Volatile private var data: Data? = null
    @Volatile private var url: String? = null

    private val random = SecureRandom()
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val favorites = ConcurrentHashMap<String, JSONArray>()
    private val disabledChannels = ConcurrentHashMap<String, Set<String>>()
    private val disabledPodcasts = ConcurrentHashMap<String, Set<String>>()

    /** "http://127.0.0.1:<port>", without a trailing slash; valid after [start]. */
    val baseUrl: String
        get() = url ?: throw IllegalStateException("BackendStub is not started")

    @Synchronized
    fun start(port: Int = 0): BackendStub {
        check(server == null) { "BackendStub is already started" }
        data = loadData()
        val loopback = InetAddress.getLoopbackAddress()
        val http = HttpServer.create(InetSocketAddress(loopback, port), 0)
        val threads = AtomicInteger()
        val pool = Executors.newCachedThreadPool(ThreadFactory { task ->
            Thread(task, "backend-stub-" + threads.incrementAndGet()).apply { isDaemon = true }
        })
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        val host = if (loopback is Inet6Address) "[${loopback.hostAddress}]" else loopback.hostAddress
        url = "http://$host:${http.address.port}"
        executor = pool
        server = http
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        url = null
    }

    // ---- what the phone and the tests do directly ----

    /** Same effect as `POST /pairing/{code}/complete`; throws if the token is blank or the code is unknown or expired. */
    fun completePairing(code: String, googleIdToken: String) {
        when (val status = complete(code, googleIdToken)) {
            200 -> Unit
            400 -> throw IllegalArgumentException("googleIdToken is required")
            404 -> throw IllegalStateException("unknown pairing code: $code")
            410 -> throw IllegalStateException("pairing expired: $code")
            else -> throw IllegalStateException("pairing completion failed with $status")
        }
    }

    fun cloudFavorites(uid: String): JSONArray = copyOf(favorites[uid] ?: JSONArray())

    fun cloudDisabledChannelIds(uid: String, region: String): Set<String> =
        disabledChannels[key(uid, region)]?.toSet() ?: emptySet()

    fun cloudDisabledPodcastNames(uid: String, region: String): Set<String> =
        disabledPodcasts[key(uid, region)]?.toSet() ?: emptySet()

    fun putCloudFavorites(uid: String, favorites: JSONArray) {
        this.favorites[uid] = copyOf(favorites)
    }

    fun putCloudDisabledChannelIds(uid: String, region: String, ids: Set<String>) {
        disabledChannels[key(uid, region)] = LinkedHashSet(ids)
    }

    fun putCloudDisabledPodcastNames(uid: String, region: String, names: Set<String>) {
        disabledPodcasts[key(uid, region)] = LinkedHashSet(names)
    }

    // ---- data ----

    private fun loadData(): Data {
        require(dataDir.isDirectory) { "backend stub data folder not found: ${dataDir.absolutePath}" }
        val countries = readObject(File(dataDir, "countries.json")).getJSONArray("countries")
        val channels = HashMap<String, JSONArray>()
        val categories = HashMap<String, JSONArray>()
        for (file in dataDir.listFiles().orEmpty().sortedBy { it.name }) {
            val name = file.name
            if (!name.endsWith(".json")) continue
            when {
                name.startsWith("channels-") ->
                    channels[name.removePrefix("channels-").removeSuffix(".json")] =
                        readObject(file).getJSONArray("channels")
                name.startsWith("categories-") ->
                    categories[name.removePrefix("categories-").removeSuffix(".json")] =
                        readObject(file).getJSONArray("categories")
            }
        }
        return Data(countries, channels, categories)
    }

    private fun readObject(file: File): JSONObject =
        try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (e: JSONException) {
            throw IllegalStateException("malformed data file ${file.path}: ${e.message}", e)
        }

    private fun currentData(): Data = data ?: throw HttpError(503, "not started")

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        try {
            try {
                route(exchange)
            } catch (e: HttpError) {
                sendError(exchange, e.status, e.message ?: "error")
            } catch (e: Exception) {
                sendError(exchange, 500, e.toString())
            }
        } catch (_: Exception) {
            // The client went away; nothing more to do.
        } finally {
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange) {
        val segments = pathSegments(exchange.requestURI.rawPath ?: "/")
            ?: throw HttpError(404, "not found")
        val method = exchange.requestMethod.uppercase()
        fun allow(vararg methods: String) {
            if (method !in methods) {
                exchange.responseHeaders.set("Allow", methods.joinToString(", "))
                throw HttpError(405, "method not allowed")
            }
        }
        val s = segments
        when {
            s == listOf("countries") -> { allow("GET"); getCountries(exchange) }
            s == listOf("channels") -> { allow("GET"); getChannels(exchange) }
            s == listOf("categories") -> { allow("GET"); getCategories(exchange) }
            s == listOf("pairing") -> { allow("POST"); createPairing(exchange) }
            s.size == 2 && s[0] == "pairing" -> { allow("GET"); readPairing(exchange, s[1]) }
            s.size == 3 && s[0] == "pairing" && s[2] == "complete" -> { allow("POST"); postComplete(exchange, s[1]) }
            s.size == 3 && s[0] == "pairing" && s[2] == "finish" -> { allow("POST"); finishPairing(exchange, s[1]) }
            s.size == 2 && s[0] == "pair" -> { allow("GET"); pairPage(exchange, s[1]) }
            s.size == 3 && s[0] == "users" && s[2] == "favorites" -> {
                allow("GET", "PUT")
                if (method == "GET") getFavorites(exchange, s[1]) else putFavorites(exchange, s[1])
            }
            s.size == 4 && s[0] == "users" && s[2] == "disabled-channels" -> {
                allow("GET", "PUT")
                if (method == "GET") getStrings(exchange, disabledChannels, key(s[1], s[3]), "ids")
                else putStrings(exchange, disabledChannels, key(s[1], s[3]), "ids")
            }
            s.size == 4 && s[0] == "users" && s[2] == "disabled-podcasts" -> {
                allow("GET", "PUT")
                if (method == "GET") getStrings(exchange, disabledPodcasts, key(s[1], s[3]), "names")
                else putStrings(exchange, disabledPodcasts, key(s[1], s[3]), "names")
            }
            else -> throw HttpError(404, "not found")
        }
    }

    /** Splits a raw path into URL-decoded segments; null when a segment is empty or badly encoded. */
    private fun pathSegments(rawPath: String): List<String>? {
        var path = rawPath.removePrefix("/")
        if (path.endsWith("/")) path = path.dropLast(1)
        if (path.isEmpty()) return emptyList()
        return path.split("/").map { raw ->
            if (raw.isEmpty()) return null
            val decoded = try {
                URLDecoder.decode(raw.replace("+", "%2B"), Charsets.UTF_8)
            } catch (_: IllegalArgumentException) {
                return null
            }
            if (decoded.isEmpty()) return null
            decoded
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> {
        val raw = exchange.requestURI.rawQuery ?: return emptyMap()
        val result = LinkedHashMap<String, String>()
        for (part in raw.split("&")) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            val name = if (eq < 0) part else part.substring(0, eq)
            val value = if (eq < 0) "" else part.substring(eq + 1)
            try {
                result.putIfAbsent(
                    URLDecoder.decode(name, Charsets.UTF_8),
                    URLDecoder.decode(value, Charsets.UTF_8),
                )
            } catch (_: IllegalArgumentException) {
                throw HttpError(400, "malformed query")
            }
        }
        return result
    }

    private fun requiredRegion(exchange: HttpExchange): String {
        val region = query(exchange)["region"]?.trim()
        if (region.isNullOrEmpty()) throw HttpError(400, "region is required")
        return region.lowercase()
    }

    // countries
    private fun getCountries(exchange: HttpExchange) {
        val active = JSONArray()
        val all = currentData().countries
        for (i in 0 until all.length()) {
            val country = all.getJSONObject(i)
            if (country.optBoolean("active", false)) {
                active.put(copyWithout(country, "active"))
            }
        }
        sendJson(exchange, 200, JSONObject().put("countries", active))
    }

    // channels
    private fun getChannels(exchange: HttpExchange) {
        val region = requiredRegion(exchange)
        val rawLimit = query(exchange)["limit"]?.trim()
        if (rawLimit.isNullOrEmpty()) throw HttpError(400, "limit is required")
        val limit = rawLimit.toIntOrNull()
        if (limit == null || limit <= 0) throw HttpError(400, "limit must be a positive integer")
        val result = JSONArray()
        val channels = currentData().channels[region] ?: JSONArray()
        for (i in 0 until channels.length()) {
            val channel = channels.getJSONObject(i)
            val out = copyWithout(channel, "videos")
            val videos = channel.optJSONArray("videos") ?: JSONArray()
            val cut = JSONArray()
            for (j in 0 until minOf(limit, videos.length())) cut.put(videos.get(j))
            out.put("videos", cut)
            result.put(out)
        }
        sendJson(exchange, 200, JSONObject().put("channels", result))
    }

    // categories
    private fun getCategories(exchange: HttpExchange) {
        val region = requiredRegion(exchange)
        val categories = currentData().categories[region] ?: JSONArray()
        sendJson(exchange, 200, JSONObject().put("categories", copyOf(categories)))
    }

    // pairing
    private fun now(): Long = System.nanoTime() / 1_000_000L

    private fun stateOf(pairing: Pairing): PairingState = when {
        pairing.googleIdToken != null -> PairingState.COMPLETED
        now() - pairing.createdAtMillis >= pairingTtlMillis -> PairingState.EXPIRED
        else -> PairingState.PENDING
    }

    private fun newCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val sb = StringBuilder(6)
        repeat(6) { sb.append(alphabet[random.nextInt(alphabet.length)]) }
        return sb.toString()
    }

    private fun createPairing(exchange: HttpExchange) {
        val pairing = Pairing(now(), null)
        var code: String
        do {
            code = newCode()
        } while (pairings.putIfAbsent(code, pairing) != null)
        sendJson(
            exchange, 201,
            JSONObject()
                .put("code", code)
                .put("qrPayload", "$baseUrl/pair/$code")
                .put("expiresInSeconds", pairingTtlMillis / 1000L),
        )
    }

    private fun readPairing(exchange: HttpExchange, code: String) {
        val pairing = pairings[code] ?: throw HttpError(404, "unknown pairing code")
        val body = when (stateOf(pairing)) {
            PairingState.PENDING -> JSONObject().put("state", "pending")
            PairingState.EXPIRED -> JSONObject().put("state", "expired")
            PairingState.COMPLETED ->
                JSONObject().put("state", "completed").put("googleIdToken", pairing.googleIdToken)
        }
        sendJson(exchange, 200, body)
    }

    /** Completes a pairing; returns the HTTP status that describes the outcome. */
    private fun complete(code: String, googleIdToken: String?): Int {
        if (googleIdToken.isNullOrBlank()) return 400
        var status = 404
        pairings.computeIfPresent(code) { _, pairing ->
            when (stateOf(pairing)) {
                PairingState.EXPIRED -> { status = 410; pairing }
                else -> { status = 200; pairing.copy(googleIdToken = googleIdToken) }
            }
        }
        return status
    }

    private fun postComplete(exchange: HttpExchange, code: String) {
        val body = readJsonObject(exchange)
        val token = body.opt("googleIdToken") as? String
        when (complete(code, token)) {
            200 -> sendJson(exchange, 200, JSONObject().put("state", "completed"))
            400 -> throw HttpError(400, "googleIdToken is required")
            410 -> throw HttpError(410, "pairing expired")
            else -> throw HttpError(404, "unknown pairing code")
        }
    }

    private fun finishPairing(exchange: HttpExchange, code: String) {
        pairings.remove(code) ?: throw HttpError(404, "unknown pairing code")
        sendEmpty(exchange, 204)
    }

    private fun pairPage(exchange: HttpExchange, code: String) {
        if (!pairings.containsKey(code)) throw HttpError(404, "unknown pairing code")
        val safe = code.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>WiWi pairing</title></head>" +
            "<body><p>Open this link on your phone to sign in to WiWi on your TV.</p>" +
            "<p>Code: <b>$safe</b></p></body></html>"
        send(exchange, 200, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))
    }

    // cloud copies
    private fun getFavorites(exchange: HttpExchange, uid: String) {
        sendJson(exchange, 200, JSONObject().put("favorites", cloudFavorites(uid)))
    }

    private fun putFavorites(exchange: HttpExchange, uid: String) {
        val list = readJsonObject(exchange).opt("favorites") as? JSONArray
            ?: throw HttpError(400, "favorites must be an array")
        for (i in 0 until list.length()) {
            if (list.opt(i) !is JSONObject) throw HttpError(400, "favorites must hold video objects")
        }
        favorites[uid] = copyOf(list)
        sendEmpty(exchange, 204)
    }

    private fun getStrings(exchange: HttpExchange, store: Map<String, Set<String>>, key: String, field: String) {
        val values = JSONArray()
        store[key]?.forEach { values.put(it) }
        sendJson(exchange, 200, JSONObject().put(field, values))
    }

    private fun putStrings(exchange: HttpExchange, store: MutableMap<String, Set<String>>, key: String, field: String) {
        val list = readJsonObject(exchange).opt(field) as? JSONArray
            ?: throw HttpError(400, "$field must be an array")
        val values = LinkedHashSet<String>()
        for (i in 0 until list.length()) {
            values.add(list.opt(i) as? String ?: throw HttpError(400, "$field must hold strings"))
        }
        store[key] = values
        sendEmpty(exchange, 204)
    }

    // ---- helpers ----

    private fun key(uid: String, region: String) = "$uid\u0000$region"

    private fun copyOf(array: JSONArray): JSONArray = JSONArray(array.toString())

    private fun copyWithout(source: JSONObject, vararg skip: String): JSONObject {
        val out = JSONObject()
        val names = source.keys()
        while (names.hasNext()) {
            val name = names.next()
            if (name !in skip) out.put(name, source.get(name))
        }
        return out
    }

    private fun readJsonObject(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return try {
            JSONObject(text)
        } catch (e: JSONException) {
            throw HttpError(400, "malformed JSON")
        }
    }

    private fun sendJson(exchange: HttpExchange, status: Int, body: JSONObject) =
        send(exchange, status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun sendError(exchange: HttpExchange, status: Int, message: String) =
        sendJson(exchange, status, JSONObject().put("error", message))

    private fun sendEmpty(exchange: HttpExchange, status: Int) {
        exchange.sendResponseHeaders(status, -1)
    }

    private fun send(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

/** Starts the stub on port args[0] (default 8080; args[1] may name the data folder) and runs until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val dataDir = args.getOrNull(1)?.let { File(it) } ?: File("stubs/backend/data")
    val stub = BackendStub(dataDir).start(port)
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println(stub.baseUrl)
    System.out.flush()
    CountDownLatch(1).await()
}
