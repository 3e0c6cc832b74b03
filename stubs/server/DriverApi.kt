// Stand-in replacement for the courier's servers, used for tests and tries: the driver API (https://courier.example/api/driver/...).
package stubserver

import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.ceil
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Average speed of every route and estimate, in km/h. */
const val SPEED_KMH = 30.0

internal class RouteState(val id: Int) {
    val done = mutableSetOf<Int>()
    val stopIds = mutableMapOf<Int, Int>()
    var currentOrderId: Int? = null
    var from: Pair<Double, Double>? = null
}

/** The figures of one driver's day: its delivered orders, logged iFood deliveries and adjustments. */
internal class DaySum(val date: LocalDate, val orders: List<Order>, val ifood: List<IfoodLog>, val adjustments: List<Adjustment>, val fees: Double, val daily: Double, val cash: Double) {
    val deliveries get() = orders.size + ifood.size
    val adjustmentTotal get() = adjustments.sumOf { it.amount }
    val total get() = round(fees + daily + adjustmentTotal)
}

private val STATUS_LABEL = mapOf(
    "pending" to "disponível", "assigned" to "a caminho da loja", "arrived_at_store" to "na loja",
    "picked_up" to "em rota", "delivered" to "entregue", "canceled" to "cancelado"
)
private val PT = Locale("pt", "BR")

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.dbl(key: String): Double? = runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asDouble }.getOrNull()
private fun JsonObject.int(key: String): Int? = runCatching { get(key)?.takeIf { it.isJsonPrimitive }?.asInt }.getOrNull()
private fun ok(message: String, vararg more: Pair<String, Any?>) = mapOf("message" to message, *more)
private fun km(km: Double) = "%.1f".format(PT, km)
private fun money(value: Double) = "R$ %.2f".format(PT, value)
private fun minutes(km: Double) = ceil(km / SPEED_KMH * 60).toInt().coerceAtLeast(1)
private fun plural(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"
internal fun iso(t: LocalDateTime?) = t?.truncatedTo(ChronoUnit.SECONDS)?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

internal fun StubServer.place(street: String) = seed.places.first { it.street == street }
internal val StubServer.storePlace get() = place(store.street)
internal fun StubServer.distanceKm(o: Order) = round(haversineKm(storePlace.lat, storePlace.lng, place(o.street).lat, place(o.street).lng), 1)
internal fun StubServer.feeFor(km: Double) = round(store.feeBase + store.feePerKm * km)
internal fun StubServer.total(o: Order) = round(o.items.sumOf { it.price * it.quantity } + feeFor(distanceKm(o)))
internal fun StubServer.cashCollected(o: Order) = if (o.status == "delivered" && o.paymentMethod == "cash" && o.paymentStatus != "paid") total(o) else null

/** The body of a 200 answer (or a whole MockResponse) for a driver API request; other answers are thrown as HttpError. */
internal fun StubServer.driverApi(req: RecordedRequest): Any? {
    val url = req.requestUrl!!
    val id = url.pathSegments.getOrNull(3)?.toIntOrNull()
    val route = req.method + " " + url.pathSegments.drop(2).joinToString("/").replace(Regex("^orders/\\d+"), "orders/#")
    val multipart = req.getHeader("Content-Type").orEmpty().startsWith("multipart/")
    val body = if (multipart) JsonObject() else runCatching { gson.fromJson(req.body.readUtf8(), JsonObject::class.java) }.getOrNull() ?: JsonObject()
    when (route) {
        "POST auth/request-otp" -> {
            val driver = findDriver(body)
            // The code is only kept in otps under the phone's digits for auth/verify-otp to
            // compare. Nothing here sends it over WhatsApp, even though the answer says it was
            // sent. The expires_in of 300 is not enforced either: verify-otp checks only that a
            // code is stored and matches, and it drops the code once it is used.
            val code = "%06d".format(random.nextInt(1_000_000))
            otps[phoneDigits(driver.phone)] = code
            return ok("Enviamos um código pelo WhatsApp para o número terminado em ${driver.phone.takeLast(4)}.", "expires_in" to 300)
        }
        "POST auth/verify-otp" -> {
            val driver = findDriver(body)
            val expected = otps[phoneDigits(driver.phone)] ?: throw HttpError(422, "Peça um código pelo WhatsApp antes de confirmar.")
            if (body.str("otp")?.trim() != expected) throw HttpError(422, "Código inválido. Confira o código recebido no WhatsApp.")
            otps.remove(phoneDigits(driver.phone))
            return loginAnswer(driver)
        }
        "POST auth/login-pin" -> {
            val driver = findDriver(body)
            if (body.str("pin").isNullOrBlank()) throw HttpError(422, "Informe o seu PIN.")
            if (body.str("pin")?.trim() != driver.pin) throw HttpError(422, "PIN incorreto. Confira e tente de novo.")
            return loginAnswer(driver)
        }
    }
    val token = req.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
    val d = token?.let { tokens[it] }?.let { driverId -> seed.drivers.find { it.id == driverId } }
        ?: throw HttpError(401, "Sessão expirada. Entre novamente.")
    val now = LocalDateTime.now()
    return when (route) {
        "POST auth/logout" -> { tokens.remove(token); ok("Sessão encerrada.") }
        "GET me" -> mapOf("driver" to driverJson(d), "store" to mapOf("id" to store.id, "name" to store.name))
        "GET config" -> mapOf(
            "mapbox_token" to mapboxToken, "proof_required" to proofRequired,
            "branding" to mapOf("app_name" to store.appName, "tagline" to store.tagline, "store_name" to store.name, "logo_url" to store.logoUrl, "colors" to mapOf("primary" to store.color)),
            "tracking" to mapOf("interval_moving_seconds" to store.intervalMoving, "interval_idle_seconds" to store.intervalIdle)
        )
        "GET dashboard" -> dashboard(d)
        "POST status" -> when (body.str("status")) {
            "online" -> { openShifts.getOrPut(d.id) { ++nextId to now }; ok("Você está online.", "status" to "online", "open_shift" to shiftJson(d.id)) }
            "offline" -> { openShifts.remove(d.id)?.let { shiftLog += Triple(d.id, it.second, now) }; ok("Você está offline.", "status" to "offline", "open_shift" to null) }
            else -> throw HttpError(422, "Status inválido: use online ou offline.")
        }
        "GET orders" -> mapOf("orders" to orders.filter { it.driverId == d.id && it.active }.sortedBy { it.createdAt }.map { orderJson(it) })
        "GET orders/available" -> mapOf("orders" to orders.filter { it.status == "pending" && it.driverId == null }.sortedBy { it.createdAt }.map { orderJson(it) })
        "POST orders/#/accept" -> accept(d, id!!, now)
        "POST orders/#/dispatch-ifood" -> {
            val o = myOrder(d, id!!)
            if (!o.ifood) throw HttpError(422, "Este pedido não é do iFood.")
            if (!o.active) throw HttpError(422, "Este pedido já foi finalizado.")
            o.ifoodDispatched = true
            ok("Pedido despachado no iFood.", "ok" to true, "order_id" to o.id)
        }
        "GET orders/#" -> {
            val o = orders.find { it.id == id && (it.driverId == d.id || it.status == "pending" && it.driverId == null) }
                ?: throw HttpError(404, "Pedido não encontrado.")
            mapOf("order" to orderJson(o), "items" to o.items, "proof" to o.proof?.let { proofJson(it) })
        }
        "POST orders/#/status" -> {
            val o = myOrder(d, id!!)
            val wanted = body.str("status")
            if (NEXT_STATUS[o.status] != wanted) {
                throw HttpError(422, "Não é possível passar o pedido de \"${STATUS_LABEL[o.status] ?: o.status}\" para \"${STATUS_LABEL[wanted] ?: wanted}\".")
            }
            if (wanted == "delivered" && proofRequired && o.proof == null) throw HttpError(422, "Envie a foto de comprovação antes de finalizar a entrega.")
            o.status = wanted!!
            if (wanted == "delivered") o.deliveredAt = now
            ok("Status atualizado.", "order" to orderJson(o))
        }
        "POST orders/#/proof" -> uploadProof(d, id!!, req)
        "GET history" -> {
            val from = now.toLocalDate().minusDays((url.queryParameter("days")?.toIntOrNull() ?: 30).coerceIn(1, 365) - 1L)
            mapOf("orders" to orders.filter { it.driverId == d.id && it.status in setOf("delivered", "canceled") && !(it.deliveredAt ?: it.createdAt).toLocalDate().isBefore(from) }
                .sortedByDescending { it.deliveredAt ?: it.createdAt }.map { orderJson(it) })
        }
        "GET earnings-history" -> {
            val days = (url.queryParameter("days")?.toIntOrNull() ?: 60).coerceIn(1, 90)
            mapOf("days" to (0 until days).map { daySum(d.id, now.toLocalDate().minusDays(it.toLong())) }
                .filter { it.deliveries > 0 || it.adjustments.isNotEmpty() }.map { totalsJson(it) + ("date" to it.date.toString()) })
        }
        "GET reports/daily" -> {
            val date = url.queryParameter("date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: throw HttpError(422, "Data inválida: use AAAA-MM-DD.") } ?: now.toLocalDate()
            val sum = daySum(d.id, date)
            mapOf("date" to date.toString(), "totals" to totalsJson(sum), "orders" to sum.orders.map { orderJson(it) },
                "adjustments" to sum.adjustments.map { mapOf("amount" to it.amount, "reason" to it.reason) })
        }
        "POST location/ping" -> {
            if (body.dbl("lat") == null || body.dbl("lng") == null) throw HttpError(422, "Localização sem latitude ou longitude.")
            pingList += Received(d.id, body)
            ok("Localização recebida.", "received_at" to iso(now))
        }
        "POST route-idle-alert" -> {
            if (body.int("idle_seconds") == null) throw HttpError(422, "Informe o tempo parado.")
            alertList += Received(d.id, body)
            ok("Alerta registrado.")
        }
        "GET routes/current" -> mapOf("route" to routeJson(d, url.queryParameter("lat")?.toDoubleOrNull(), url.queryParameter("lng")?.toDoubleOrNull()))
        "POST routes/next" -> {
            val r = routes[d.id]
            if (r == null || r.id != body.int("route_id")) throw HttpError(404, "Rota não encontrada.")
            routeJson(d, null, null)
            r.currentOrderId?.let { r.done += it }
            ok("Próxima parada.", "route" to routeJson(d, null, null))
        }
        "POST fcm-token" -> {
            if (body.str("fcm_token").isNullOrBlank()) throw HttpError(422, "Token de notificação vazio.")
            pushTokenList += Received(d.id, body)
            ok("Token de notificação salvo.")
        }
        "POST ai/insights" -> ok(if (aiAvailable) insights(d) else "Assistente de IA indisponível no momento.")
        "POST ai/route" -> myOrder(d, body.int("order_id") ?: throw HttpError(422, "Informe o pedido.")).let { o ->
            ok(if (aiAvailable) routeAdvice(d, o, body.dbl("lat"), body.dbl("lng")) else "Assistente de IA indisponível no momento.")
        }
        "POST ai/voice" -> {
            val text = body.str("text")?.trim().orEmpty()
            if (text.isEmpty()) throw HttpError(422, "Texto vazio para narrar.")
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(text)))
        }
        "POST ifood/earnings" -> logIfood(d, body)
        else -> throw HttpError(404, "Rota não encontrada.")
    }
}

private fun StubServer.findDriver(body: JsonObject): Driver {
    val phone = phoneDigits(body.str("phone").orEmpty())
    if (phone.length < 10) throw HttpError(422, "Informe o telefone com DDD.")
    val driver = seed.drivers.find { phoneDigits(it.phone) == phone } ?: throw HttpError(404, "Telefone não cadastrado. Fale com a sua loja.")
    body.int("store_id")?.let { if (it != driver.storeId) throw HttpError(403, "Este entregador não pertence a esta loja.") }
    return driver
}

private fun StubServer.loginAnswer(d: Driver) = mapOf(
    "token" to newToken(d.id), "token_type" to "Bearer", "driver" to driverJson(d),
    "profile" to mapOf("store_id" to d.storeId.takeIf { it > 0 }), "store" to mapOf("id" to store.id, "name" to store.name)
)

private fun StubServer.driverJson(d: Driver) = mapOf(
    "id" to d.id, "name" to d.name, "phone" to d.phone, "vehicle" to d.vehicle, "plate" to d.plate,
    "store_id" to d.storeId, "status" to if (d.id in openShifts) "online" else "offline"
)

private fun StubServer.shiftJson(driverId: Int) = openShifts[driverId]?.let { mapOf("id" to it.first, "started_at" to iso(it.second)) }

private fun StubServer.myOrder(d: Driver, id: Int) = orders.find { it.id == id && it.driverId == d.id } ?: throw HttpError(404, "Pedido não encontrado.")

internal fun StubServer.orderJson(o: Order): Map<String, Any?> {
    val p = place(o.street)
    val fee = feeFor(distanceKm(o))
    return mapOf(
        "id" to o.id, "delivery_status" to o.status, "payment_status" to o.paymentStatus, "payment_method" to o.paymentMethod,
        "cash_collected_amount" to cashCollected(o), "total" to total(o),
        "driver_earning_amount" to if (o.status == "delivered") fee else null, "delivery_fee_amount" to fee, "expected_earning" to fee,
        "delivery_distance_km" to distanceKm(o), "delivery_notes" to o.notes, "customer_name" to o.customerName,
        "delivery_dropoff" to mapOf("address" to "${p.street}, ${o.number}", "neighborhood" to p.neighborhood, "city" to p.city, "lat" to p.lat, "lng" to p.lng),
        "store" to mapOf("id" to store.id, "name" to store.name, "address" to "${store.street}, ${store.number}", "lat" to storePlace.lat, "lng" to storePlace.lng),
        "customer" to mapOf("name" to o.customerName, "phone" to o.customerPhone, "ifood_display_id" to o.ifoodDisplayId,
            "ifood_localizer" to o.ifoodLocalizer, "ifood_phone_masked" to o.ifoodPhoneMasked),
        "delivery_assigned_at" to iso(o.assignedAt), "delivered_at" to iso(o.deliveredAt), "created_at" to iso(o.createdAt),
        "is_ifood" to o.ifood, "ifood_dispatched" to o.ifoodDispatched, "driver_id" to o.driverId, "items" to o.items
    )
}

private fun proofJson(p: Proof) = mapOf(
    "id" to p.id, "order_id" to p.orderId, "file_name" to p.fileName, "size" to p.photo.size,
    "note" to p.note, "lat" to p.lat, "lng" to p.lng, "url" to "https://courier.example/proofs/${p.id}.jpg"
)

private fun StubServer.accept(d: Driver, id: Int, now: LocalDateTime): Any {
    val o = orders.find { it.id == id } ?: throw HttpError(404, "Pedido não encontrado.")
    if (o.driverId == d.id) throw HttpError(409, "Você já aceitou este pedido.")
    if (o.driverId != null) throw HttpError(409, "Este pedido já foi aceito por outro entregador.")
    if (o.status != "pending") throw HttpError(409, "Este pedido não está mais disponível.")
    o.status = "assigned"; o.driverId = d.id; o.assignedAt = now
    o.ifoodDispatched = o.ifood && ifoodAutoDispatch
    publish("private-store.${store.id}.drivers", "order.accepted", mapOf("order_id" to o.id, "driver_id" to d.id))
    return ok("Pedido aceito.", "order" to orderJson(o),
        "ifood_dispatch" to if (o.ifood) mapOf("required" to true, "ok" to o.ifoodDispatched) else null)
}

internal fun StubServer.daySum(driverId: Int, date: LocalDate): DaySum {
    val delivered = orders.filter { it.driverId == driverId && it.status == "delivered" && it.deliveredAt?.toLocalDate() == date }.sortedBy { it.deliveredAt }
    val logs = ifoodLogs.filter { it.driverId == driverId && it.date == date }
    val adjustments = seed.adjustments.filter { it.driverId == driverId && today.plusDays(it.day.toLong()) == date }
    val fees = round(delivered.sumOf { feeFor(distanceKm(it)) } + logs.sumOf { it.fee })
    val daily = if (delivered.size + logs.size > 0) store.dailyRate else 0.0
    return DaySum(date, delivered, logs, adjustments, fees, daily, round(delivered.sumOf { cashCollected(it) ?: 0.0 }))
}

private fun totalsJson(s: DaySum) = mapOf(
    "deliveries" to s.deliveries, "total_fees" to s.fees, "total_daily" to s.daily, "total_adjustments" to s.adjustmentTotal,
    "total_driver_earnings" to s.total, "cash_in_hand" to s.cash
)

private fun StubServer.dashboard(d: Driver): Any {
    val now = LocalDateTime.now()
    val days = (0L until 30L).map { daySum(d.id, now.toLocalDate().minusDays(it)) }
    val delivered = orders.filter { it.driverId == d.id && it.status == "delivered" }
    val logs = ifoodLogs.filter { it.driverId == d.id }
    val midnight = now.toLocalDate().atStartOfDay()
    val shifts = shiftLog.filter { it.first == d.id } + listOfNotNull(openShifts[d.id]?.let { Triple(d.id, it.second, now) })
    val onlineMinutes = shifts.sumOf { (_, start, end) -> if (end.isBefore(midnight)) 0L else ChronoUnit.MINUTES.between(maxOf(start, midnight), end) }
    return mapOf(
        "stats" to mapOf(
            "today_earnings" to days[0].total, "today_deliveries" to days[0].deliveries, "today_online_minutes" to onlineMinutes,
            "week_earnings" to round(days.take(7).sumOf { it.total }), "month_earnings" to round(days.sumOf { it.total }),
            "total_deliveries" to delivered.size + logs.size,
            "total_days" to (delivered.map { it.deliveredAt!!.toLocalDate() } + logs.map { it.date }).toSet().size
        ),
        "open_shift" to shiftJson(d.id),
        "active_orders" to orders.count { it.driverId == d.id && it.active },
        "available_orders" to orders.count { it.status == "pending" && it.driverId == null }
    )
}

/** Where the driver is: the given point, else the route's last point, else the last ping, else the store. */
private fun StubServer.position(d: Driver, lat: Double?, lng: Double?, r: RouteState?): Pair<Double, Double> {
    if (lat != null && lng != null) return lat to lng
    r?.from?.let { return it }
    pingList.lastOrNull { it.driverId == d.id }?.body?.let { return it.dbl("lat")!! to it.dbl("lng")!! }
    return storePlace.lat to storePlace.lng
}

/** The route through the driver's active orders, nearest first from where the driver is; null when nothing is pending. */
private fun StubServer.routeJson(d: Driver, lat: Double?, lng: Double?): Map<String, Any?>? {
    // The stop being served stays the current one until routes/next, even once delivered.
    val serving = routes[d.id]?.currentOrderId?.let { id -> orders.find { it.id == id && it.driverId == d.id && it.status == "delivered" } }
    val active = orders.filter { it.driverId == d.id && it.active } + listOfNotNull(serving)
    if (active.isEmpty()) { routes.remove(d.id); return null }
    val r = routes.getOrPut(d.id) { RouteState(++nextId) }
    r.done.retainAll(active.map { it.id }.toSet())
    var here = position(d, lat, lng, r)
    if (lat != null && lng != null) r.from = here
    val left = active.filter { it.id !in r.done }.toMutableList()
    r.currentOrderId = null
    if (left.isEmpty()) return null
    fun stop(o: Order, status: String, sequence: Int, legKm: Double?, eta: Double?): Map<String, Any?> {
        val p = place(o.street)
        return mapOf(
            "id" to r.stopIds.getOrPut(o.id) { ++nextId }, "order_id" to o.id, "sequence" to sequence, "status" to status,
            "order_delivery_status" to o.status, "is_base" to false, "lat" to p.lat, "lng" to p.lng,
            "address" to "${p.street}, ${o.number}", "neighborhood" to p.neighborhood, "city" to p.city,
            "eta_seconds" to eta?.toInt(), "distance_km" to legKm?.let { round(it) }
        )
    }
    val stops = active.filter { it.id in r.done }.map { stop(it, "completed", 0, null, null) }.toMutableList()
    var etaSeconds = 0.0
    while (left.isNotEmpty()) {
        val next = serving?.takeIf { it in left } ?: left.minBy { haversineKm(here.first, here.second, place(it.street).lat, place(it.street).lng) }
        left -= next
        val p = place(next.street)
        val leg = haversineKm(here.first, here.second, p.lat, p.lng)
        etaSeconds += leg / SPEED_KMH * 3600
        if (r.currentOrderId == null) r.currentOrderId = next.id
        stops += stop(next, "pending", stops.count { it["status"] == "pending" } + 1, leg, etaSeconds)
        here = p.lat to p.lng
    }
    return mapOf("id" to r.id, "status" to "in_progress", "current_stop_id" to r.stopIds[r.currentOrderId], "stops" to stops)
}

private fun StubServer.uploadProof(d: Driver, id: Int, req: RecordedRequest): Any {
    val o = myOrder(d, id)
    val boundary = req.getHeader("Content-Type")?.let { Regex("boundary=\"?([^\";]+)").find(it)?.groupValues?.get(1) }
        ?: throw HttpError(422, "Envie a foto como formulário multipart.")
    val fields = mutableMapOf<String, String>()
    var photo: Pair<String, ByteArray>? = null
    MultipartReader(req.body, boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("(?<![a-z])name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val bytes = part.body.readByteArray()
            if (name == "photo" && fileName != null) photo = fileName to bytes else if (name != null) fields[name] = bytes.decodeToString()
        }
    }
    val (fileName, bytes) = photo?.takeIf { it.second.isNotEmpty() } ?: throw HttpError(422, "Envie a foto da entrega.")
    val proof = Proof(++nextId, o.id, d.id, fileName, bytes, fields["note"], fields["lat"]?.toDoubleOrNull(), fields["lng"]?.toDoubleOrNull())
    o.proof = proof
    proofList += proof
    return ok("Comprovante enviado.", "proof" to proofJson(proof))
}

private fun StubServer.logIfood(d: Driver, body: JsonObject): Any {
    val reference = body.str("reference_id")?.trim().orEmpty()
    if (reference.isEmpty()) throw HttpError(422, "Informe a referência do pedido iFood.")
    val lat = body.dbl("lat")
    val lng = body.dbl("lng")
    if (lat == null || lng == null) throw HttpError(422, "Endereço sem coordenadas.")
    if (ifoodLogs.any { it.driverId == d.id && it.reference == reference }) throw HttpError(409, "A entrega iFood #$reference já foi registrada.")
    val distance = round(haversineKm(storePlace.lat, storePlace.lng, lat, lng), 1)
    val fee = feeFor(distance)
    val kept = body.deepCopy().apply { addProperty("fee_amount", fee); addProperty("distance_km", distance) }
    ifoodLogs += IfoodLog(d.id, LocalDate.now(), reference, fee, kept)
    return ok("Entrega iFood registrada.", "reference_id" to reference, "distance_km" to distance, "fee_amount" to fee)
}

private fun StubServer.insights(d: Driver): String {
    val today = daySum(d.id, LocalDate.now())
    val here = position(d, null, null, routes[d.id])
    val active = orders.filter { it.driverId == d.id && it.active }
    val available = orders.count { it.status == "pending" && it.driverId == null }
    return buildString {
        append("${d.name.substringBefore(' ')}, hoje você fez ${plural(today.deliveries, "entrega", "entregas")} e ganhou ${money(today.total)}.")
        val nearest = active.minByOrNull { haversineKm(here.first, here.second, place(it.street).lat, place(it.street).lng) }
        if (nearest == null) append(" Nenhum pedido em andamento agora.")
        else append(" Você tem ${plural(active.size, "pedido em andamento", "pedidos em andamento")}; o mais próximo é o #${nearest.id}, na ${place(nearest.street).street}, a ${km(haversineKm(here.first, here.second, place(nearest.street).lat, place(nearest.street).lng))} km.")
        if (available > 0) append(" Há ${plural(available, "pedido disponível", "pedidos disponíveis")} na loja.")
    }
}

private fun StubServer.routeAdvice(d: Driver, o: Order, lat: Double?, lng: Double?): String {
    val here = position(d, lat, lng, routes[d.id])
    val p = place(o.street)
    val address = "${p.street}, ${o.number} (${p.neighborhood})"
    val toCustomer = haversineKm(storePlace.lat, storePlace.lng, p.lat, p.lng)
    val payment = if (o.paymentMethod == "cash" && o.paymentStatus != "paid") " Cobre ${money(total(o))} em dinheiro e leve troco." else ""
    return when (o.status) {
        "assigned", "arrived_at_store" -> {
            val toStore = haversineKm(here.first, here.second, storePlace.lat, storePlace.lng)
            "Pedido #${o.id}: vá até a loja ${store.name} (${km(toStore)} km) e colete ${plural(o.items.sumOf { it.quantity }, "item", "itens")}; " +
                "depois siga para $address, a ${km(toCustomer)} km da loja. Cerca de ${minutes(toStore + toCustomer)} min no total.$payment"
        }
        "picked_up" -> {
            val distance = haversineKm(here.first, here.second, p.lat, p.lng)
            "Pedido #${o.id}: siga para $address, a ${km(distance)} km, cerca de ${minutes(distance)} min.$payment"
        }
        else -> "O pedido #${o.id} está ${STATUS_LABEL[o.status] ?: o.status}: não há rota a seguir."
    }
}

/** A short 8 kHz mono tone standing in for speech: 60 ms a character, between 0.3 s and 20 s. */
internal fun wav(text: String): ByteArray {
    val rate = 8000
    val samples = rate * (text.length * 60).coerceIn(300, 20_000) / 1000
    val out = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(samples)
    for (i in 0 until samples) out.put((128 + 40 * kotlin.math.sin(2 * Math.PI * 440 * i / rate)).toInt().toByte())
    return out.array()
}
