// Stand-in replacement for the courier's servers, used for tests and tries: the state's records, read from stubs/server-data.json.
package stubserver

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.File
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

// Every constructor parameter has a default, so Gson builds these through the no-argument constructor.
class Store(
    val id: Int = 0, val name: String = "", val street: String = "", val number: String = "",
    val appName: String = "", val tagline: String = "", val logoUrl: String = "", val color: String = "",
    val dailyRate: Double = 0.0, val feeBase: Double = 0.0, val feePerKm: Double = 0.0,
    val intervalMoving: Int = 8, val intervalIdle: Int = 25
)

class Driver(
    val id: Int = 0, val name: String = "", val phone: String = "", val pin: String = "",
    val vehicle: String = "", val plate: String = "", val storeId: Int = 0
)

/** A gazetteer entry: one street with the point the geocoders answer for it. */
class Place(val street: String = "", val neighborhood: String = "", val city: String = "", val lat: Double = 0.0, val lng: Double = 0.0)

class Item(val name: String = "", val quantity: Int = 1, val price: Double = 0.0, val note: String? = null)

class Adjustment(val driverId: Int = 0, val day: Int = 0, val amount: Double = 0.0, val reason: String = "")

class Order(
    val id: Int = 0, var status: String = "pending", var driverId: Int? = null, val ifood: Boolean = false,
    val day: Int = 0, val time: String = "12:00", val deliveredAfter: Int = 30,
    val customerName: String = "", val customerPhone: String? = null,
    val ifoodDisplayId: String? = null, val ifoodLocalizer: String? = null, val ifoodPhoneMasked: String? = null,
    val street: String = "", val number: String = "", val notes: String? = null,
    val paymentMethod: String = "pix", val paymentStatus: String = "pending", val items: List<Item> = emptyList()
) {
    // Filled when the seed is loaded (from day, time and deliveredAfter) and as the state changes.
    @Transient var createdAt: LocalDateTime = LocalDateTime.now()
    @Transient var assignedAt: LocalDateTime? = null
    @Transient var deliveredAt: LocalDateTime? = null
    @Transient var ifoodDispatched = false
    @Transient var proof: Proof? = null
    val active get() = status in ACTIVE
}

class Seed(
    val appKey: String = "", val store: Store = Store(), val drivers: List<Driver> = emptyList(),
    val places: List<Place> = emptyList(), val orders: List<Order> = emptyList(), val adjustments: List<Adjustment> = emptyList()
)

/** Something the server received, kept for tests: who sent it and its JSON body. */
data class Received(val driverId: Int, val body: JsonObject)

/** A delivery proof as uploaded: the photo's bytes and the form's other fields. */
class Proof(val id: Int, val orderId: Int, val driverId: Int, val fileName: String, val photo: ByteArray, val note: String?, val lat: Double?, val lng: Double?)

/** One iFood delivery logged through ifood/earnings, counted as a delivery of its day. */
class IfoodLog(val driverId: Int, val date: LocalDate, val reference: String, val fee: Double, val body: JsonObject)

val ACTIVE = setOf("assigned", "arrived_at_store", "picked_up")

/** The delivery steps the app offers: Order.nextStatus of the app. */
val NEXT_STATUS = mapOf("assigned" to "picked_up", "arrived_at_store" to "picked_up", "picked_up" to "delivered")

internal val seedGson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

internal fun loadSeed(file: File, today: LocalDate): Seed {
    val seed = file.reader(Charsets.UTF_8).use { seedGson.fromJson(it, Seed::class.java) }
    seed.orders.forEach { o ->
        o.createdAt = today.plusDays(o.day.toLong()).atTime(LocalTime.parse(o.time))
        if (o.driverId != null) o.assignedAt = o.createdAt.plusMinutes(3)
        if (o.status == "delivered") o.deliveredAt = o.createdAt.plusMinutes(o.deliveredAfter.toLong())
        requireNotNull(seed.places.find { it.street == o.street }) { "Pedido ${o.id}: rua fora do gazetteer: ${o.street}" }
    }
    return seed
}

/** Great-circle distance in km on a sphere of radius 6371 km. */
fun haversineKm(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
    val dLat = Math.toRadians(bLat - aLat)
    val dLng = Math.toRadians(bLng - aLng)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(h))
}

fun round(value: Double, decimals: Int = 2): Double {
    val f = 10.0.pow(decimals)
    return (value * f).roundToLong() / f
}

/** Lower case without accents, abbreviations spelled out: "Av. Conde" and "avenida conde" compare equal. */
fun normalize(text: String): String =
    Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
        .replace(Regex("\\bav\\.\\s*"), "avenida ").replace(Regex("\\br\\.\\s*"), "rua ")
        .replace(Regex("\\s+"), " ").trim()

/** Phone digits without the country code 55, so "+55 (81) 99876-5432" matches "81998765432". */
fun phoneDigits(phone: String): String = phone.filter { it.isDigit() }.let { if (it.length > 11 && it.startsWith("55")) it.drop(2) else it }
