/*
 * Tests the routes tab's map and summary, with GPS fixes simulated through Robolectric's
 * LocationManager shadow and stop markers read from the map. openRoutes signs a driver in with a
 * server token and opens the tab; place gives an order's drop-off, and fix sends a fix there,
 * optionally moved east. The cases cover the server's route, nearest-neighbour order without one,
 * failed directions, the empty state, the idle alert and the add-delivery dialog.
 */
package com.melrevio.entregador.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.melrevio.entregador.*
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.SessionManager
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubserver.haversineKm
import java.time.Instant
import java.util.Locale

/** The fragment's System.currentTimeMillis() is Robolectric's clock (robolectric.properties), set here to the wall time. */
@RunWith(RobolectricTestRunner::class)
class RoutesFragmentTest {

    private val server = TestHost.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fixes simulated on this shadow are what reach the fragment's location callback and its last
     * known location.
     */
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var controller: ActivityController<DashboardActivity>
    private lateinit var activity: DashboardActivity

    @Before
    fun setUp() {
        server.reset()
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        TestHost.startProviders()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openRoutes(driverId: Int = 1) {
        SessionManager(app).apply { apiToken = server.issueToken(driverId); loggedIn = true }
        controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        activity = controller.get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_routes
        TestHost.idle()
    }

    /**
     * Reads lat and lng from the order's delivery_dropoff object on the server; an unknown order
     * throws at the !!.
     */
    private fun place(orderId: Int) = server.order(orderId)!!.getAsJsonObject("delivery_dropoff").let { it["lat"].asDouble to it["lng"].asDouble }

    private fun location(p: Pair<Double, Double>, eastMeters: Double = 0.0) =
        Location("gps").apply { latitude = p.first; longitude = p.second + eastMeters / 110_200.0; time = SystemClock.uptimeMillis() }

    private fun fix(p: Pair<Double, Double>, eastMeters: Double = 0.0) = gps.simulateLocation(location(p, eastMeters)).also { TestHost.idle() }

    private fun markers(): List<String?> {
        var map: MapLibreMap? = null
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }.also { TestHost.idle() }
        // Removing the driver's own marker leaves only the stops; the minus drops just its first
        // occurrence.
        return map!!.markers.map { it.title } - "Sua posição"
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick().also { TestHost.idle() }
    private fun snack() = activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** The directions server's straight legs at 30 km/h. */
    private fun metric(vararg points: Pair<Double, Double>): String {
        // Sums great-circle legs between consecutive points; minutes are km / 30 * 60 cut to a
        // whole number, so 4.56 km gives "9 min  •  4,6 km" with the pt-BR decimal comma.
        val km = points.toList().zipWithNext { a, b -> haversineKm(a.first, a.second, b.first, b.second) }.sum()
        return String.format(Locale("pt", "BR"), "%d min  •  %.1f km", (km / 30 * 60).toInt(), km)
    }

    @Test
    fun showsTheServersRouteWithItsTimeAndStartsAtTheFirstStop() {
        openRoutes()
        // Fetched before any fix, the server's route starts at the store: 101, 103, 102.
        TestHost.waitFor { text(R.id.tvRouteSubtitle) == "Sequência inteligente sincronizada com o sistema Pedit." }
        assertEquals(listOf("1. Ana Souza", "2. Camila Rocha", "3. Bruno Carvalho"), markers())
        assertEquals("3 destinos otimizados", text(R.id.tvRouteTitle))

        // The driver stands at order 102, yet the route keeps its order.
        fix(place(102))
        // The legs run from the driver's fix to stop 101, then to 103 and back to 102, so the
        // metric counts a way back to where the driver already stands.
        val expected = metric(place(102), place(101), place(103), place(102))
        TestHost.waitFor { text(R.id.tvRouteMetric) == expected }

        // The start button opens the route's first stop, not the nearest one.
        click(R.id.btnStartRoute)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, started.component!!.className)
        assertEquals(101, started.getIntExtra("extra_order_id", 0))
    }

    @Test
    fun ordersByNearestNeighbourWithoutARouteAndShowsTheOfflineTextWhenDirectionsFail() {
        // Every stop of the server's route has been passed.
        val api = ApiService(OkHttpClient())
        val token = server.issueToken(1)
        repeat(3) { api.advanceCurrentRoute(token, api.getCurrentRoute(token, null, null)!!.id) }
        // The session stores this token once the tab loads, which the wait below checks before the
        // server's token is changed.
        server.mapboxToken = "pk.old"
        val driver = place(102)
        // Set before the tab opens, so the nearest-neighbour order starts from 102's drop-off
        // without any new fix.
        gps.setLastKnownLocation("gps", location(driver))

        openRoutes()
        TestHost.waitFor { markers().size == 3 && SessionManager(app).mapboxToken == "pk.old" }
        // From 102 the nearest stop is 102 itself, then 103, then 101; the zero-length first leg
        // adds nothing to the metric.
        assertEquals(listOf("1. Bruno Carvalho", "2. Camila Rocha", "3. Ana Souza"), markers())
        assertEquals("Sequência provisória por proximidade enquanto o sistema sincroniza.", text(R.id.tvRouteSubtitle))
        val expected = metric(driver, place(102), place(103), place(101))
        TestHost.waitFor { text(R.id.tvRouteMetric) == expected }

        server.mapboxToken = "pk.new" // the stored token no longer opens the directions server
        // Lets 16 s of clock pass before the next fix, whose directions request now carries the
        // outdated token and fails.
        TestHost.idle(16_000)
        fix(driver)
        TestHost.waitFor { text(R.id.tvRouteMetric) == "Rota visual — conexão necessária para o tempo" }
    }

    @Test
    fun withNoActiveOrdersTheRouteIsFreeAndNothingStarts() {
        openRoutes(driverId = 3)
        fix(place(101))
        TestHost.waitFor { text(R.id.tvRouteMetric) == "Você está sem destinos" }
        assertEquals("Rota livre", text(R.id.tvRouteTitle))
        assertEquals("Quando uma entrega for aceita, ela aparece aqui automaticamente.", text(R.id.tvRouteSubtitle))
        click(R.id.btnStartRoute)
        assertEquals("Nenhuma entrega ativa para iniciar.", snack())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun reportsFiveMinutesStoppedWithinThirtyMetres() {
        openRoutes()
        TestHost.waitFor { markers().size == 3 }
        val here = place(101)
        fix(here)
        // Idle times here are clock milliseconds, so 200_000 is 200 s; a stop counts while fixes
        // stay within 30 m of where it began.
        TestHost.idle(200_000)
        fix(here, eastMeters = 40.0) // more than 30 m away: the stop starts again here
        TestHost.idle(200_000)
        // This fix is 60 m from the start but 20 m from the 40 m fix, which is now the stop's
        // centre, so the stop goes on.
        fix(here, eastMeters = 60.0)
        TestHost.idle(80_000)
        // At 280 s since the 40 m fix, under five minutes, no alert may exist yet.
        fix(here, eastMeters = 40.0)
        // Gives any alert request already on its way real time to reach the server before the
        // empty check.
        Thread.sleep(300)
        assertTrue(server.idleAlerts.isEmpty())

        TestHost.idle(20_000)
        // 300 s after the 40 m fix and 15 m from it: the alert is due, and it carries this fix's
        // coordinates.
        fix(here, eastMeters = 25.0)
        TestHost.waitFor { server.idleAlerts.isNotEmpty() }
        val alert = server.idleAlerts.first().body // 300 s since the 40 m fix, more since the first
        assertTrue(alert["idle_seconds"].asInt in 300..315)
        assertEquals(101, alert["order_id"].asInt)
        assertEquals(here.second + 25.0 / 110_200.0, alert["lng"].asDouble, 1e-9)
    }

    private fun ifoodDialog() = click(R.id.btnAddIfood).let { ShadowDialog.getLatestDialog() as AlertDialog }

    private fun AlertDialog.send(reference: String, address: String) {
        findViewById<TextView>(R.id.etReference)!!.text = reference
        findViewById<TextView>(R.id.etAddress)!!.text = address
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun addsAnIfoodDeliveryAtTheGeocodedAddress() {
        openRoutes()
        TestHost.waitFor { markers().size == 3 }
        // Counts dashboard loads, so the end can check that adding a delivery reloads them.
        val stats = { server.requestLog.count { it.endsWith("/dashboard") } }
        val statsLoads = stats()
        // The expected handling: the "Pedido 77" line is dropped, the geocoder is asked only for
        // "Rua da Aurora, 510", and the stored address joins the kept lines and adds ", Brasil".
        val dialog = ifoodDialog().apply { send("IF-77", "Pedido 77\nRua da Aurora, 510\nBoa Vista, Recife") }

        TestHost.waitFor { !dialog.isShowing }
        assertTrue(server.requestLog.any { it.startsWith("GET nominatim.openstreetmap.org/search?q=Rua%20da%20Aurora%2C%20510&") })
        val logged = server.ifoodEarnings.single().body
        assertEquals("Rua da Aurora, 510, Boa Vista, Recife, Brasil", logged["address"].asString)
        assertEquals("Entrega iFood adicionada • taxa R$\u00a06,20", snack())
        assertEquals("4. iFood #IF-77", markers().last())
        TestHost.waitFor { stats() > statsLoads }
    }

    @Test
    fun keepsTheIfoodDialogForMissingFieldsOrAnUnknownAddress() {
        // With a map token set, geocoding is expected to go to the Mapbox geocoder with that token
        // rather than to OpenStreetMap's search.
        server.mapboxToken = "pk.test"
        openRoutes()
        TestHost.waitFor { markers().size == 3 && SessionManager(app).mapboxToken == "pk.test" }
        val dialog = ifoodDialog()
        dialog.send(" ", "")
        assertEquals("Informe o número do pedido", dialog.findViewById<TextInputLayout>(R.id.tilReference)!!.error)
        assertEquals("Informe o endereço completo", dialog.findViewById<TextInputLayout>(R.id.tilAddress)!!.error)

        dialog.send("IF-78", "Rua das Flores, 12")
        TestHost.waitFor { snack() != null }
        assertEquals("Endereço não encontrado. Confira rua, número e cidade.", snack())
        // An address the geocoder cannot find keeps the dialog open with its send button enabled
        // again, so the driver can correct it.
        assertTrue(dialog.isShowing && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        assertTrue(server.requestLog.any { it.startsWith("GET api.mapbox.com/geocoding/") && "access_token=pk.test" in it })
        assertTrue(server.ifoodEarnings.isEmpty())
    }

    @Test
    fun losesItsViewWhileAnIfoodDeliveryIsSavedWithoutCrashing() {
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Collected rather than rethrown, so the assertion below can report them; the old handler
        // is restored in finally for later tests.
        main.setUncaughtExceptionHandler { _, e -> crashes += e } // where Android would end the app
        try {
            openRoutes()
            TestHost.waitFor { markers().size == 3 }
            val dialog = ifoodDialog().apply { send("IF-79", "Rua da Aurora, 510") }
            // Another screen covers the tab, which stays on the back stack, then the app goes to the background.
            activity.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, Fragment()).addToBackStack(null).commit()
            activity.supportFragmentManager.executePendingTransactions()
            // The button comes back enabled once the save's answer is handled, which now happens
            // after the tab's view was destroyed.
            TestHost.waitFor { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
            controller.pause().stop().saveInstanceState(Bundle())
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            main.uncaughtExceptionHandler = handler
        }
    }
}
