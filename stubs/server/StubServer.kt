// Stand-in replacement for the courier's servers (driver API, realtime, routing, geocoding), used for tests and tries.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** An answer other than 200: its status and the Portuguese message the app shows. */
class HttpError(val code: Int, override val message: String) : Exception(message)

/**
 * One in-memory server for every host the app calls, told apart by the Host header:
 * courier.example (driver API and its broadcasting auth), delivery.example (Pusher realtime),
 * router.project-osrm.org and api.mapbox.com (routing, geocoding), nominatim.openstreetmap.org (geocoding).
 * Its state comes from the seed file and changes only through requests and the methods below.
 * System properties: stub.data (seed file, default stubs/server-data.json), stub.keystore
 * (PKCS12 with the certificate for those names; without it the server speaks plain HTTP),
 * stub.keystore.password (default changeit), stub.host (default 127.0.0.1), stub.port (default 443).
 */
class StubServer(private val dataFile: File = File(System.getProperty("stub.data", "stubs/server-data.json"))) {
    private val server = MockWebServer()
    private val lock = Any()
    internal val random = SecureRandom()
    /** The realtime app's secret: it signs private channels and never leaves the server. */
    private val appSecret = ByteArray(32).also { random.nextBytes(it) }
    internal val gson = GsonBuilder().serializeNulls().create()

    internal lateinit var today: LocalDate
    internal lateinit var seed: Seed
    internal val store get() = seed.store
    internal val orders = mutableListOf<Order>()
    internal val tokens = mutableMapOf<String, Int>()
    internal val otps = mutableMapOf<String, String>()
    internal val openShifts = mutableMapOf<Int, Pair<Int, LocalDateTime>>()
    internal val shiftLog = mutableListOf<Triple<Int, LocalDateTime, LocalDateTime>>()
    internal val routes = mutableMapOf<Int, RouteState>()
    internal val pingList = mutableListOf<Received>()
    internal val alertList = mutableListOf<Received>()
    internal val pushTokenList = mutableListOf<Received>()
    internal val locationList = mutableListOf<Received>()
    internal val proofList = mutableListOf<Proof>()
    internal val ifoodLogs = mutableListOf<IfoodLog>()
    private val sockets = mutableListOf<Socket>()
    private val requests = mutableListOf<String>()
    internal var nextId = 1000
    private var pongCount = 0

    /** Config's mapbox_token; while blank the app uses OSRM and Nominatim, and Mapbox answers 401. */
    @Volatile var mapboxToken: String = ""
    /** Config's proof_required; when true, delivered needs an uploaded proof. */
    @Volatile var proofRequired: Boolean = false
    /** Whether accepting an iFood order dispatches it at once; when false the app has to call dispatch-ifood. */
    @Volatile var ifoodAutoDispatch: Boolean = false
    /** Whether the AI assistant is set up; when false ai/insights and ai/route answer that it is unavailable. */
    @Volatile var aiAvailable: Boolean = true

    init { reset() }

    /** Listens with TLS when stub.keystore is set; the port defaults to stub.port or 443. */
    fun start(port: Int = Integer.getInteger("stub.port", 443)) {
        System.getProperty("stub.keystore")?.let { path ->
            val password = System.getProperty("stub.keystore.password", "changeit").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            server.useHttps(tls.socketFactory, false)
        }
        server.dispatcher = dispatcher
        server.start(InetAddress.getByName(System.getProperty("stub.host", "127.0.0.1")), port)
    }

    fun stop() {
        synchronized(lock) { sockets.toList() }.forEach { it.ws?.close(1001, "Servidor encerrado") }
        server.shutdown()
    }

    val port: Int get() = server.port

    /** Back to the seed: today is recomputed, sessions, codes and everything received are dropped. */
    fun reset() = synchronized(lock) {
        today = LocalDate.now()
        seed = loadSeed(dataFile, today)
        orders.clear(); orders += seed.orders
        listOf(tokens, otps, openShifts, routes).forEach { it.clear() }
        listOf(shiftLog, pingList, alertList, pushTokenList, locationList, proofList, ifoodLogs, requests).forEach { it.clear() }
        mapboxToken = ""; proofRequired = false; ifoodAutoDispatch = false; aiAvailable = true; pongCount = 0
    }

    // ---- Reading what the server holds and received ----

    /** The code last sent "by WhatsApp" to this phone (any formatting), or null. */
    fun lastOtp(phone: String): String? = synchronized(lock) { otps[phoneDigits(phone)] }
    val pings: List<Received> get() = synchronized(lock) { pingList.toList() }
    val idleAlerts: List<Received> get() = synchronized(lock) { alertList.toList() }
    val pushTokens: List<Received> get() = synchronized(lock) { pushTokenList.toList() }
    /** client-location events received over the realtime socket. */
    val realtimeLocations: List<Received> get() = synchronized(lock) { locationList.toList() }
    val proofs: List<Proof> get() = synchronized(lock) { proofList.toList() }
    /** Bodies of ifood/earnings with the fee the server computed ("fee_amount"). */
    val ifoodEarnings: List<Received> get() = synchronized(lock) { ifoodLogs.map { Received(it.driverId, it.body) } }
    /** Every request received, as "METHOD host/path?query". */
    val requestLog: List<String> get() = synchronized(lock) { requests.toList() }
    /** pusher:pong messages received. */
    val pongs: Int get() = synchronized(lock) { pongCount }
    /** Channels each open socket has subscribed, one set per socket. */
    val subscriptions: List<Set<String>> get() = synchronized(lock) { sockets.map { it.channels.toSet() } }
    /** The order as the driver API shows it, or null. */
    fun order(id: Int): JsonObject? = synchronized(lock) { orders.find { it.id == id }?.let { gson.toJsonTree(orderJson(it)).asJsonObject } }
    fun isOnline(driverId: Int): Boolean = synchronized(lock) { driverId in openShifts }
    fun driverIdOf(token: String): Int? = synchronized(lock) { tokens[token] }

    // ---- Changing the state ----

    /** A session token for the driver, as a login would give. */
    fun issueToken(driverId: Int): String = synchronized(lock) { newToken(driverId) }

    /** Opens the driver's shift as if the driver had gone online [minutesAgo] minutes ago. */
    fun openShift(driverId: Int, minutesAgo: Long = 0): Unit = synchronized(lock) { openShifts[driverId] = ++nextId to LocalDateTime.now().minusMinutes(minutesAgo) }

    /**
     * A new order waiting for a driver, published as new.order on private-store.{sid}.drivers.
     * The street must be in the gazetteer (null takes the first that is not the store's). Returns its id.
     */
    fun makeOrderAvailable(
        customerName: String = "Cliente Teste", street: String? = null, number: String = "100",
        ifood: Boolean = false, items: List<Item> = listOf(Item("Pedido de teste", 1, 25.0))
    ): Int = synchronized(lock) {
        val place = seed.places.firstOrNull { street == null && it.street != store.street || it.street == street }
            ?: throw IllegalArgumentException("Rua fora do gazetteer: $street")
        val order = Order(id = ++nextId, status = "pending", ifood = ifood, customerName = customerName,
            customerPhone = if (ifood) null else "81900000000", ifoodDisplayId = if (ifood) "T${nextId}" else null,
            street = place.street, number = number, paymentMethod = "pix", paymentStatus = "paid", items = items)
        order.createdAt = LocalDateTime.now()
        orders += order
        publish("private-store.${store.id}.drivers", "new.order", mapOf("order_id" to order.id, "store_id" to store.id))
        order.id
    }

    /** Sends pusher:ping to every open socket; answers show in pongs. Returns how many were sent. */
    fun pingSockets(): Int = synchronized(lock) { sockets.onEach { it.send("pusher:ping", null, emptyMap<String, Any>()) }.size }

    /** Sends an event to the sockets subscribed to the channel; returns how many got it. */
    fun publish(channel: String, event: String, data: Any): Int = synchronized(lock) {
        sockets.filter { channel in it.channels }.onEach { it.send(event, channel, data) }.size
    }

    internal fun newToken(driverId: Int): String =
        ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { tokens[it] = driverId }

    // ---- Dispatch by host ----

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
            // HTTP/1.1 names the host in Host, HTTP/2 in :authority.
            val host = (request.getHeader("Host") ?: request.getHeader(":authority")).orEmpty().substringBefore(':')
            val url = request.requestUrl!!
            requests += "${request.method} $host${url.encodedPath}${url.encodedQuery?.let { "?$it" } ?: ""}"
            try {
                when (host) {
                    "courier.example" -> when {
                        url.encodedPath.startsWith("/api/driver/") -> driverApi(request).let { it as? MockResponse ?: json(200, it) }
                        url.encodedPath == "/api/broadcasting/auth" && request.method == "POST" -> json(200, channelAuth(request))
                        else -> throw HttpError(404, "Rota não encontrada.")
                    }
                    // Pusher's path names the app: /app/{key}.
                    "delivery.example" -> if (url.pathSegments.size == 2 && url.pathSegments[0] == "app") MockResponse().withWebSocketUpgrade(Socket(url.pathSegments[1])) else throw HttpError(404, "Rota não encontrada.")
                    "router.project-osrm.org", "api.mapbox.com", "nominatim.openstreetmap.org" -> mapApi(host, request)
                    else -> throw HttpError(404, "Host desconhecido: $host")
                }
            } catch (e: HttpError) {
                json(e.code, mapOf("message" to e.message))
            }
        }
    }

    internal fun json(code: Int, body: Any?): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    // ---- Realtime: Pusher protocol over a WebSocket ----

    /** HMAC-SHA256 of "socketId:channel" with the app's secret, in hex: the signature of a private channel. */
    private fun sign(socketId: String, channel: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(appSecret, "HmacSHA256")) }
            .doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }

    /** The API's broadcasting auth: signs a channel of the bearer's own driver or store for one socket (form socket_id, channel_name). */
    private fun channelAuth(request: RecordedRequest): Map<String, String> {
        val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()
        val driver = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()?.let { tokens[it] }
            ?.let { id -> seed.drivers.find { it.id == id } } ?: throw HttpError(401, "Sessão expirada. Entre novamente.")
        val channel = form.queryParameter("channel_name").orEmpty()
        if (channel != "private-driver.${driver.id}" && channel != "private-store.${driver.storeId}.drivers") {
            throw HttpError(403, "Acesso negado ao canal $channel")
        }
        return mapOf("auth" to "${seed.appKey}:${sign(form.queryParameter("socket_id").orEmpty(), channel)}")
    }

    private inner class Socket(private val key: String?) : WebSocketListener() {
        var ws: WebSocket? = null
        val channels = mutableSetOf<String>()
        val socketId = "${random.nextInt(1_000_000)}.${random.nextInt(1_000_000)}"

        fun send(event: String, channel: String?, data: Any) {
            // Pusher sends data as a JSON text inside the message.
            val msg = mutableMapOf<String, Any>("event" to event, "data" to gson.toJson(data))
            if (channel != null) msg["channel"] = channel
            ws?.send(gson.toJson(msg))
        }

        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(lock) {
            ws = webSocket
            if (key != seed.appKey) {
                send("pusher:error", null, mapOf("message" to "Application does not exist", "code" to 4001))
                webSocket.close(4001, "Application does not exist")
            } else {
                sockets += this
                send("pusher:connection_established", null, mapOf("socket_id" to socketId, "activity_timeout" to 30))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
            val msg = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: JsonObject()
            val data = msg.get("data")?.let { if (it.isJsonObject) it.asJsonObject else runCatching { gson.fromJson(it.asString, JsonObject::class.java) }.getOrNull() } ?: JsonObject()
            val channel = (msg.get("channel") ?: data.get("channel"))?.asString.orEmpty()
            when (val event = msg.get("event")?.asString) {
                "pusher:ping" -> send("pusher:pong", null, emptyMap<String, Any>())
                "pusher:pong" -> pongCount++
                "pusher:subscribe" -> {
                    if (data.get("auth")?.takeIf { it.isJsonPrimitive }?.asString == "${seed.appKey}:${sign(socketId, channel)}") {
                        channels += channel
                        send("pusher_internal:subscription_succeeded", channel, emptyMap<String, Any>())
                    } else {
                        send("pusher:subscription_error", channel, mapOf("type" to "AuthError", "error" to "Acesso negado ao canal $channel", "status" to 403))
                    }
                }
                "pusher:unsubscribe" -> channels -= channel
                else -> if (event != null && event.startsWith("client-")) {
                    val driverId = Regex("private-driver\\.(\\d+)").matchEntire(channel)?.groupValues?.get(1)?.toInt()
                    if (channel !in channels || driverId == null) {
                        send("pusher:error", null, mapOf("message" to "Canal não inscrito: $channel", "code" to 4009))
                    } else if (event == "client-location") {
                        locationList += Received(driverId, data)
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            synchronized(lock) { sockets -= this }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { sockets -= this; Unit }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { sockets -= this; Unit }
    }

    companion object {
        /** Runs the server standalone until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer()
            server.start(args.firstOrNull()?.toInt() ?: Integer.getInteger("stub.port", 443))
            println("Servidor substituto em ${System.getProperty("stub.host", "127.0.0.1")}:${server.port}; Ctrl+C encerra.")
            Thread.currentThread().join()
        }
    }
}
