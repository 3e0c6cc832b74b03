/*
 * Wraps a driver-facing JSON HTTP API and public geocoding and routing services in blocking
 * methods that run on the injected OkHttpClient. Most endpoint methods build a Gson JsonObject
 * body or a query URL and pass it to getJson or postJson. Those add a Bearer header through
 * authorizedRequest, run the call in executeString and parse the reply with parseObject. A non-2xx
 * reply becomes an ApiException carrying the status code and either the server's message field or
 * a status-based fallback. Typed results are read with tolerant JsonObject helpers that turn
 * missing, null or mistyped fields into defaults, and each network method blocks its calling
 * thread until the response arrives.
 */
package com.melrevio.entregador.network

import com.melrevio.entregador.model.DashboardStats
import com.melrevio.entregador.model.DeliveryRoutePlan
import com.melrevio.entregador.model.Driver
import com.melrevio.entregador.model.DriverConfig
import com.melrevio.entregador.model.EarningsDay
import com.melrevio.entregador.model.GeocodedAddress
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.model.OrderItem
import com.melrevio.entregador.model.RouteResult
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Keeps no state besides the client. The shared Gson instance and media types live in the
 * companion object, so creating instances costs little.
 */
class ApiService(private val client: OkHttpClient) {

    /**
     * store_id is added only when given, so the server sees an absent key rather than a JSON null.
     * No token is passed, so the request goes out without an Authorization header.
     */
    fun requestOtp(phone: String, storeId: Int? = null): JsonObject {
        val body = JsonObject().apply {
            addProperty("phone", phone)
            if (storeId != null) addProperty("store_id", storeId)
        }
        return postJson("$API_BASE/auth/request-otp", body)
    }

    /**
     * Returns the raw reply object, so the caller reads whatever session fields the server sends.
     */
    fun verifyOtp(phone: String, otp: String, storeId: Int? = null): JsonObject {
        val body = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("otp", otp)
            if (storeId != null) addProperty("store_id", storeId)
        }
        return postJson("$API_BASE/auth/verify-otp", body)
    }

    fun loginWithPin(phone: String, pin: String, storeId: Int? = null): JsonObject {
        val body = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("pin", pin)
            if (storeId != null) addProperty("store_id", storeId)
        }
        return postJson("$API_BASE/auth/login-pin", body)
    }

    /**
     * runCatching discards every failure, whether network or HTTP, so logout never throws and the
     * caller cannot tell whether the server accepted it.
     */
    fun logout(token: String) {
        runCatching { postJson("$API_BASE/auth/logout", JsonObject(), token) }
    }

    fun getMe(token: String): Driver {
        val root = parseObject(getJson("$API_BASE/me", token))
        // Three reply shapes are accepted: the driver under driver, under data, or at top level.
        // They are checked in that order, so a body holding both driver and data uses driver.
        val driverJson = when {
            root.has("driver") -> root["driver"]
            root.has("data") -> root["data"]
            else -> root
        }
        return gson.fromJson(driverJson, Driver::class.java)
    }

    fun getConfig(token: String): DriverConfig {
        val root = parseObject(getJson("$API_BASE/config", token))
        // Missing branding, colors or tracking blocks become empty objects, so each lookup below
        // falls to its default instead of throwing.
        val branding = root.getAsJsonObject("branding") ?: JsonObject()
        val colors = branding.getAsJsonObject("colors") ?: JsonObject()
        val tracking = root.getAsJsonObject("tracking") ?: JsonObject()

        // string returns "" for missing or null keys, and ifBlank swaps in a hardcoded default.
        // mapbox_token and logo_url stay empty when absent. A tracking block without
        // interval_idle_seconds yields intervalIdle = 25.
        return DriverConfig(
            mapboxToken = root.string("mapbox_token"),
            appName = branding.string("app_name").ifBlank { "Courier App" },
            tagline = branding.string("tagline").ifBlank { "Logística de entrega" },
            storeName = branding.string("store_name").ifBlank { "Courier" },
            logoUrl = branding.string("logo_url"),
            colorPrimary = colors.string("primary").ifBlank { "#F97316" },
            proofRequired = root.boolOr("proof_required", false),
            intervalMoving = tracking.intOr("interval_moving_seconds", 8),
            intervalIdle = tracking.intOr("interval_idle_seconds", 25)
        )
    }

    fun getDashboard(token: String): JsonObject =
        parseObject(getJson("$API_BASE/dashboard", token))

    fun getDashboardStats(token: String): DashboardStats {
        val root = getDashboard(token)
        // Stats may be nested under stats or sit at top level. Either way, open_shift is read from
        // the root.
        val stats = root.getAsJsonObject("stats") ?: root
        // openShift is true for any non-null open_shift value, including an empty object or false.
        return DashboardStats(
            todayEarnings = stats.doubleOr("today_earnings", 0.0),
            todayDeliveries = stats.intOr("today_deliveries", 0),
            todayOnlineMinutes = stats.intOr("today_online_minutes", 0),
            weekEarnings = stats.doubleOr("week_earnings", 0.0),
            monthEarnings = stats.doubleOr("month_earnings", 0.0),
            totalDeliveries = stats.intOr("total_deliveries", 0),
            totalDays = stats.intOr("total_days", 0),
            openShift = root.has("open_shift") && !root["open_shift"].isJsonNull
        )
    }

    fun setStatus(token: String, online: Boolean): JsonObject {
        // The server receives the words online or offline, not a boolean.
        val body = JsonObject().apply { addProperty("status", if (online) "online" else "offline") }
        return postJson("$API_BASE/status", body, token)
    }

    /**
     * Bare arrays and arrays wrapped in orders or data are both handled by parseListResponse.
     */
    fun getActiveOrders(token: String): List<Order> =
        parseListResponse(getJson("$API_BASE/orders", token))

    fun getAvailableOrders(token: String): List<Order> =
        parseListResponse(getJson("$API_BASE/orders/available", token))

    /**
     * Accept and dispatch send an empty JSON object, and the order id travels only in the path.
     */
    fun acceptOrder(token: String, orderId: Int): JsonObject =
        postJson("$API_BASE/orders/$orderId/accept", JsonObject(), token)

    fun dispatchIfoodOrder(token: String, orderId: Int): JsonObject =
        postJson("$API_BASE/orders/$orderId/dispatch-ifood", JsonObject(), token)

    fun getOrderDetail(token: String, orderId: Int): Order {
        val root = parseObject(getJson("$API_BASE/orders/$orderId", token))
        // Unwraps order, then data, then the root, the same order of checks that getMe uses.
        val orderJson = when {
            root.has("order") -> root["order"]
            root.has("data") -> root["data"]
            else -> root
        }
        val order = gson.fromJson(orderJson, Order::class.java)
        // Items are read from the root, not from the unwrapped order, and replace whatever Gson
        // mapped into order.items. If no items array is at the root, the mapped value is kept.
        if (root.has("items") && root["items"].isJsonArray) {
            val type = object : TypeToken<List<OrderItem>>() {}.type
            order.items = gson.fromJson(root["items"], type)
        }
        // Any non-null proof value counts as uploaded, whatever its content.
        order.proofUploaded = root.has("proof") && !root["proof"].isJsonNull
        return order
    }

    fun updateOrderStatus(token: String, orderId: Int, status: String): JsonObject {
        val url = "$API_BASE/orders/$orderId/status"
        val body = JsonObject().apply { addProperty("status", status) }
        return postJson(url, body, token)
    }

    /**
     * coerceIn clamps the window, so days = 0 sends 1 and days = 1000 sends 365. addPathSegment
     * appends to API_BASE's path and encodes the segment.
     */
    fun getHistory(token: String, days: Int = 30): List<Order> {
        val url = API_BASE.toHttpUrl().newBuilder()
            .addPathSegment("history")
            .addQueryParameter("days", days.coerceIn(1, 365).toString())
            .build()
        return parseListResponse(getJson(url.toString(), token))
    }

    /**
     * The window is clamped to 1..90, so asking for 120 days sends 90.
     */
    fun getEarningsHistory(token: String, days: Int = 60): List<EarningsDay> {
        val url = API_BASE.toHttpUrl().newBuilder()
            .addPathSegment("earnings-history")
            .addQueryParameter("days", days.coerceIn(1, 90).toString())
            .build()
        val root = parseObject(getJson(url.toString(), token))
        // A missing days array yields an empty list. An element that is not an object makes
        // asJsonObject throw, which fails the whole call.
        val daysArray = root.getAsJsonArray("days") ?: JsonArray()
        return daysArray.map { element ->
            val day = element.asJsonObject
            EarningsDay(
                date = day.string("date"),
                deliveries = day.intOr("deliveries", 0),
                totalFees = day.doubleOr("total_fees", 0.0),
                totalDaily = day.doubleOr("total_daily", 0.0),
                totalDriverEarnings = day.doubleOr("total_driver_earnings", 0.0)
            )
        }
    }

    /**
     * Returns true only when the POST succeeds. Any exception, including ApiException or a
     * body-building error, is turned into false, so callers never need a try block.
     */
    fun sendLocationPing(
        token: String,
        lat: Double,
        lng: Double,
        orderId: Int? = null,
        accuracy: Float? = null,
        speed: Float? = null,
        bearing: Float? = null,
        routeId: Int? = null,
        batteryLevel: Int? = null,
        isBackground: Boolean = false
    ): Boolean = runCatching {
        val body = JsonObject().apply {
            addProperty("lat", lat)
            addProperty("lng", lng)
            // A new SimpleDateFormat is built per call because that class is not thread-safe. The
            // XXX pattern writes the device offset as, for example, -03:00, or Z for UTC.
            addProperty(
                "timestamp_client",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date())
            )
            if (orderId != null) addProperty("order_id", orderId)
            if (accuracy != null) addProperty("accuracy", accuracy)
            if (speed != null) addProperty("speed", speed)
            // The bearing argument is sent under the key heading.
            if (bearing != null) addProperty("heading", bearing)
            if (routeId != null) addProperty("route_id", routeId)
            // Clamped to 0..100, so a reading of -1 is sent as 0.
            if (batteryLevel != null) addProperty("battery_level", batteryLevel.coerceIn(0, 100))
            addProperty("is_background", isBackground)
        }
        postJson("$API_BASE/location/ping", body, token)
        true
    }.getOrDefault(false)

    fun routeIdleAlert(
        token: String,
        idleSeconds: Int,
        idleStartedAt: String,
        orderId: Int?,
        stopName: String?,
        lat: Double?,
        lng: Double?,
        outsideRouteDistanceM: Double?
    ): Boolean = runCatching {
        // The stage is always outside_60. idle_seconds is clamped to 1..7200, so 0 becomes 1 and
        // 10000 becomes 7200. Failures return false, as in sendLocationPing.
        val body = JsonObject().apply {
            addProperty("stage", "outside_60")
            addProperty("idle_seconds", idleSeconds.coerceIn(1, 7200))
            addProperty("idle_started_at", idleStartedAt)
            if (orderId != null) addProperty("order_id", orderId)
            if (stopName != null) addProperty("stop_name", stopName)
            if (lat != null) addProperty("lat", lat)
            if (lng != null) addProperty("lng", lng)
            if (outsideRouteDistanceM != null) {
                addProperty("outside_route_distance_m", outsideRouteDistanceM)
            }
        }
        postJson("$API_BASE/route-idle-alert", body, token)
        true
    }.getOrDefault(false)

    fun getCurrentRoute(token: String, lat: Double?, lng: Double?): DeliveryRoutePlan? {
        // lat and lng are added independently, so one can be sent without the other.
        val url = "$API_BASE/routes/current".toHttpUrl().newBuilder().apply {
            if (lat != null) addQueryParameter("lat", lat.toString())
            if (lng != null) addQueryParameter("lng", lng.toString())
        }.build()
        val root = parseObject(getJson(url.toString(), token))
        // An absent route key and a JSON null both mean no current route. The return inside the
        // elvis exits the function with null.
        val routeJson = root.get("route")?.takeUnless { it.isJsonNull } ?: return null
        return gson.fromJson(routeJson, DeliveryRoutePlan::class.java)
    }

    fun advanceCurrentRoute(token: String, routeId: Int): DeliveryRoutePlan? {
        val body = JsonObject().apply { addProperty("route_id", routeId) }
        // Returns the next route plan in the same shape as getCurrentRoute, or null when the
        // server sends none.
        val root = postJson("$API_BASE/routes/next", body, token)
        val routeJson = root.get("route")?.takeUnless { it.isJsonNull } ?: return null
        return gson.fromJson(routeJson, DeliveryRoutePlan::class.java)
    }

    fun saveFcmToken(token: String, fcmToken: String): JsonObject {
        val body = JsonObject().apply { addProperty("fcm_token", fcmToken) }
        return postJson("$API_BASE/fcm-token", body, token)
    }

    fun getAiInsights(token: String): String {
        val root = postJson("$API_BASE/ai/insights", JsonObject(), token)
        // Returns "" when the reply has no message field.
        return root.string("message")
    }

    fun getAiRouteAdvice(token: String, orderId: Int, lat: Double?, lng: Double?): String {
        val body = JsonObject().apply {
            addProperty("order_id", orderId)
            if (lat != null) addProperty("lat", lat)
            if (lng != null) addProperty("lng", lng)
        }
        val root = postJson("$API_BASE/ai/route", body, token)
        return root.string("message")
    }

    /**
     * Builds its own request instead of using postJson, because the reply is audio/mpeg bytes that
     * parseObject cannot read. Unlike authorizedRequest, this request adds the Authorization
     * header even when token is blank.
     */
    fun getAiVoice(token: String, text: String, source: String = "address"): ByteArray {
        val body = gson.toJson(JsonObject().apply {
            addProperty("text", text)
            addProperty("source", source)
        }).toRequestBody(JSON_MEDIA)
        val request = Request.Builder()
            .url("$API_BASE/ai/voice")
            .post(body)
            .header("Accept", "audio/mpeg")
            .header("Authorization", "Bearer $token")
            .build()
        return executeBytes(request)
    }

    fun uploadProof(
        token: String,
        orderId: Int,
        photo: File,
        note: String?,
        lat: Double?,
        lng: Double?
    ): JsonObject {
        // The photo is labeled image/jpeg whatever its file extension, and the part's filename is
        // the file's own name.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("photo", photo.name, photo.asRequestBody(JPEG_MEDIA))
        // note is omitted when null or blank. lat and lng go as plain text form fields.
        if (!note.isNullOrBlank()) builder.addFormDataPart("note", note)
        if (lat != null) builder.addFormDataPart("lat", lat.toString())
        if (lng != null) builder.addFormDataPart("lng", lng.toString())

        val request = authorizedRequest("$API_BASE/orders/$orderId/proof", token)
            .post(builder.build())
            .header("Accept", "application/json")
            .build()
        return parseObject(executeString(request))
    }

    fun storeIfoodEarning(
        token: String,
        referenceId: String,
        geocodedAddress: GeocodedAddress,
        customerName: String,
        paymentMethod: String,
        pickedUp: Boolean,
        rawInput: String
    ): JsonObject {
        // Every field is always sent. lat, lng and address come from a prior geocodeAddress
        // result.
        val body = JsonObject().apply {
            addProperty("reference_id", referenceId)
            addProperty("lat", geocodedAddress.latitude)
            addProperty("lng", geocodedAddress.longitude)
            addProperty("address", geocodedAddress.displayName)
            addProperty("customer_name", customerName)
            addProperty("payment_method", paymentMethod)
            addProperty("picked_up", pickedUp)
            addProperty("raw_input", rawInput)
        }
        return postJson("$API_BASE/ifood/earnings", body, token)
    }

    fun geocodeAddress(address: String, mapboxToken: String = ""): GeocodedAddress {
        // A non-blank mapboxToken selects the Mapbox Places endpoint. Otherwise the query goes to
        // OpenStreetMap Nominatim. Both ask for Brazil only and a single match.
        val request = if (mapboxToken.isNotBlank()) {
            // The address is URL-encoded before it is placed in the path segment that toHttpUrl
            // parses.
            val encodedAddress = URLEncoder.encode(address, "UTF-8")
            val url = "https://api.mapbox.com/geocoding/v5/mapbox.places/$encodedAddress.json".toHttpUrl()
                .newBuilder()
                .addQueryParameter("access_token", mapboxToken)
                .addQueryParameter("country", "br")
                .addQueryParameter("language", "pt")
                .addQueryParameter("limit", "1")
                .build()
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build()
        } else {
            val url = "https://nominatim.openstreetmap.org/search".toHttpUrl().newBuilder()
                .addQueryParameter("q", address)
                .addQueryParameter("format", "jsonv2")
                .addQueryParameter("countrycodes", "br")
                .addQueryParameter("limit", "1")
                .build()
            // Nominatim requests carry an identifying User-Agent header.
            Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "CourierApp/1.0 (courier.example)")
                .build()
        }
        val raw = executeString(request)
        // The same blank check picks the parser, so the response format always matches the service
        // that was called.
        if (mapboxToken.isNotBlank()) {
            val feature = parseObject(raw).getAsJsonArray("features")?.firstOrNull()?.asJsonObject
                ?: throw IOException("Endereço não encontrado. Confira rua, número e cidade.")
            // The Mapbox center is [lng, lat], so index 1 is the latitude and index 0 the
            // longitude.
            val center = feature.getAsJsonArray("center")
            return GeocodedAddress(
                latitude = center.get(1).asDouble,
                longitude = center.get(0).asDouble,
                displayName = feature.string("place_name").ifBlank { address }
            )
        }

        val first = gson.fromJson(raw, JsonArray::class.java).firstOrNull()?.asJsonObject
            ?: throw IOException("Endereço não encontrado. Confira rua, número e cidade.")
        return GeocodedAddress(
            latitude = first.string("lat").toDouble(),
            longitude = first.string("lon").toDouble(),
            displayName = first.string("display_name").ifBlank { address }
        )
    }

    fun getDirections(points: List<Pair<Double, Double>>, mapboxToken: String = ""): RouteResult {
        // Fewer than two points throws IllegalArgumentException before any request is made.
        require(points.size >= 2) { "A rota precisa de origem e destino" }
        // Routing services expect "lng,lat" pairs.
        val coordinates = points.joinToString(";") { "%.6f,%.6f".format(Locale.US, it.second, it.first) }
        // A non-blank mapboxToken selects the Mapbox traffic-aware driving profile. Otherwise the
        // public OSRM demo server is used.
        val request = if (mapboxToken.isNotBlank()) {
            val url = "https://api.mapbox.com/directions/v5/mapbox/driving-traffic/$coordinates".toHttpUrl()
                .newBuilder()
                .addQueryParameter("geometries", "geojson")
                .addQueryParameter("overview", "full")
                .addQueryParameter("steps", "false")
                .addQueryParameter("access_token", mapboxToken)
                .build()
            Request.Builder().url(url).build()
        } else {
            val url = "https://router.project-osrm.org/route/v1/driving/$coordinates".toHttpUrl().newBuilder()
                .addQueryParameter("geometries", "geojson")
                .addQueryParameter("overview", "full")
                .addQueryParameter("steps", "false")
                .build()
            Request.Builder()
                .url(url)
                .header("User-Agent", "CourierApp/1.0")
                .build()
        }
        // Both branches are parsed the same way, from routes[0] with its geometry, distance and
        // duration.
        val root = parseObject(executeString(request))
        val first = root.getAsJsonArray("routes")?.firstOrNull()?.asJsonObject
            ?: throw IOException("Não foi possível calcular a rota agora.")
        val geoJson = first.getAsJsonObject("geometry")
        val coords = geoJson?.getAsJsonArray("coordinates")
        // Each [lng, lat] pair is swapped back to lat to lng. A missing geometry gives an empty
        // list, while distance and duration are still read.
        val points = coords?.map {
            val pair = it.asJsonArray
            pair.get(1).asDouble to pair.get(0).asDouble
        } ?: emptyList()
        return RouteResult(
            coordinates = points,
            distanceMeters = first.doubleOr("distance", 0.0),
            durationSeconds = first.doubleOr("duration", 0.0)
        )
    }

    fun getDailyReport(token: String, date: String? = null): JsonObject {
        // The date is passed through as given, and with no date the server chooses the day.
        val url = API_BASE.toHttpUrl().newBuilder()
            .addPathSegment("reports")
            .addPathSegment("daily")
            .apply { if (date != null) addQueryParameter("date", date) }
            .build()
        return parseObject(getJson(url.toString(), token))
    }

    /**
     * Returns the raw string, not a parsed object, so list endpoints can still accept a bare JSON
     * array.
     */
    private fun getJson(url: String, token: String? = null): String {
        val request = authorizedRequest(url, token).get()
            .header("Accept", "application/json")
            .build()
        return executeString(request)
    }

    private fun postJson(url: String, body: JsonObject, token: String? = null): JsonObject {
        val request = authorizedRequest(url, token)
            .post(gson.toJson(body).toRequestBody(JSON_MEDIA))
            .header("Accept", "application/json")
            .build()
        return parseObject(executeString(request))
    }

    /**
     * A null or blank token leaves out the Authorization header entirely.
     */
    private fun authorizedRequest(url: String, token: String?): Request.Builder {
        return Request.Builder()
            .url(url)
            .apply {
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
    }

    private fun executeString(request: Request): String {
        // The body is read before the status check so that ensureSuccessful can pull the server's
        // message from it. use closes the response on both the success and the throw path.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            ensureSuccessful(response, body)
            return body
        }
    }

    private fun executeBytes(request: Request): ByteArray {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                ensureSuccessful(response, response.body?.string().orEmpty())
            }
            return response.body?.bytes() ?: throw IOException("Resposta de áudio vazia")
        }
    }

    /**
     * For example, a 503 with body {"message":"x"} throws ApiException(503, "x"). A 503 with an
     * HTML body fails to parse, leaves serverMessage empty and uses the 5xx fallback text.
     */
    private fun ensureSuccessful(response: Response, body: String) {
        if (response.isSuccessful) return
        val fallback = when (response.code) {
            401 -> "Sessão expirada. Entre novamente."
            403 -> "Você não tem permissão para esta ação."
            404 -> "Informação não encontrada."
            409 -> "Este pedido já foi aceito por outro entregador."
            429 -> "Muitas tentativas. Aguarde um pouco e tente novamente."
            in 500..599 -> "O servidor está temporariamente indisponível."
            else -> "Não foi possível concluir a ação."
        }
        // runCatching also absorbs bodies that are JSON but not an object, such as arrays, so the
        // fallback is used for them too.
        val serverMessage = runCatching { parseObject(body).string("message") }.getOrDefault("")
        throw ApiException(response.code, serverMessage.ifBlank { fallback })
    }

    /**
     * Gson returns null for an empty body, which becomes an empty JsonObject, so an empty 200
     * reply reads every field as its default. Malformed JSON becomes an IOException with the parse
     * error as its cause.
     */
    private fun parseObject(raw: String): JsonObject = try {
        gson.fromJson(raw, JsonObject::class.java) ?: JsonObject()
    } catch (error: Exception) {
        throw IOException("Resposta inválida do servidor", error)
    }

    /**
     * Does no network work. It pulls orders out of a report from getDailyReport and returns an
     * empty list when the key is missing or cannot be mapped.
     */
    fun ordersFromReport(report: JsonObject): List<Order> {
        val type = object : TypeToken<List<Order>>() {}.type
        return try {
            if (report.has("orders")) gson.fromJson(report["orders"], type)
            else emptyList()
        } catch (error: Exception) {
            emptyList()
        }
    }

    /**
     * A parse failure of the root as an object is ignored, so a bare array falls through to the
     * last branch and is parsed directly. Only a failure there surfaces, as an IOException.
     */
    private fun parseListResponse(raw: String): List<Order> {
        val type = object : TypeToken<List<Order>>() {}.type
        return try {
            val root = runCatching { parseObject(raw) }.getOrNull()
            when {
                root != null && root.has("orders") -> gson.fromJson(root["orders"], type)
                root != null && root.has("data") -> gson.fromJson(root["data"], type)
                else -> gson.fromJson(raw, type)
            }
        } catch (error: Exception) {
            throw IOException("Não foi possível ler os pedidos.", error)
        }
    }

    /**
     * Missing keys and JSON nulls both give "", which is what the ifBlank defaults above rely on.
     */
    private fun JsonObject.string(key: String): String =
        get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

    /**
     * Because of runCatching, a value that cannot be read as a number, such as "abc", yields the
     * fallback. A numeric string such as "12.5" still parses.
     */
    private fun JsonObject.doubleOr(key: String, fallback: Double = 0.0): Double =
        runCatching { get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: fallback }.getOrDefault(fallback)

    private fun JsonObject.intOr(key: String, fallback: Int = 0): Int =
        runCatching { get(key)?.takeUnless { it.isJsonNull }?.asInt ?: fallback }.getOrDefault(fallback)

    private fun JsonObject.boolOr(key: String, fallback: Boolean = false): Boolean =
        runCatching { get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: fallback }.getOrDefault(fallback)

    /**
     * Extends IOException, so callers that catch IOException also catch HTTP errors. statusCode
     * lets them tell, for example, a 401 apart from a 409.
     */
    class ApiException(val statusCode: Int, message: String) : IOException(message)

    companion object {
        const val BASE_URL = "https://courier.example"
        // Every driver endpoint in this class is built on this prefix, either by string
        // concatenation or through HttpUrl path segments.
        const val API_BASE = "$BASE_URL/api/driver"
        // A single Gson instance is shared, since Gson is thread-safe once built.
        private val gson = Gson()
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
        private val JPEG_MEDIA = "image/jpeg".toMediaType()
    }
}
