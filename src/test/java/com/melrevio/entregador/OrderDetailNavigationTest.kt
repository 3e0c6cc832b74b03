/*
 * Tests the order-detail screen on the way to the store: what it shows, the route it draws, the
 * arrival banner and how often location pings go out. The pings property counts logged ping
 * requests, and the last test relies on this after the session is dropped. Other tests cover the
 * server's error text for an order that cannot be loaded, closing when no order id is given, and
 * the fallbacks when routing and pings fail.
 */
package com.melrevio.entregador

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.melrevio.entregador.model.DriverConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderDetailNavigationTest : OrderDetailHost() {
    /**
     * Counts every ping request in the log, including those made after a reset, when the session
     * is gone.
     */
    private val pings get() = server.requestLog.count { it == "POST courier.example/api/driver/location/ping" }

    @Test
    fun showsTheOrderAndGuidesTheDriverToTheStore() {
        signIn()
        val a = open(101)
        assertTrue(a.shown().containsAll(listOf("Siga em direção à loja", "Sabor do Recife", "PEDIDO #101", "A CAMINHO DA LOJA",
            "Ana Souza", "Rua da Aurora, 325, Boa Vista - Recife", "Distância 1.0 km", "Ganho R$ 6.20", "Dinheiro na entrega")))
        // No proof has been sent yet, so the proof status line is hidden.
        assertEquals(View.GONE, a.view(R.id.tvProofStatus).visibility)
        val store = place(101, "store")
        // Markers are keyed by title: 'Loja' marks the store and the customer's name marks the
        // dropoff.
        val markers = a.map.markers.associate { it.title to it.position }
        assertEquals(LatLng(store.first, store.second), markers["Loja"])
        assertEquals(place(101).let { LatLng(it.first, it.second) }, markers["Ana Souza"])

        // 1.3 km from the store: straight legs at 30 km/h take 2 minutes.
        val start = -8.07 to -34.88
        fix(start)
        TestHost.waitFor { a.text(R.id.tvEta) == "2" }
        // This metric uses a comma decimal, unlike the dot in the order's summary line checked
        // above.
        assertEquals("1,3 km", a.text(R.id.tvDistanceMetric))
        // With only two coordinates, fix then store, the drawn route is the straight leg the ETA
        // was computed on.
        val line = a.map.style!!.getSourceAs<GeoJsonSource>("melrevio-route-source")!!.geometry as LineString
        assertEquals(listOf(start, store), line.coordinates().map { it.latitude() to it.longitude() })
        assertEquals(View.GONE, a.view(R.id.arrivalBanner).visibility)
        assertEquals("Siga até a loja", a.text(R.id.btnUpdateStatus))
        // The first fix produces exactly one ping, carrying its position and the open order's id.
        TestHost.waitFor { server.pings.size == 1 }
        assertEquals(listOf(-8.07, -34.88, 101.0), server.pings[0].body.let { listOf(it["lat"], it["lng"], it["order_id"]).map { v -> v.asDouble } })

        // Twenty metres north of the store is close enough for the banner, which reports the
        // distance and turns the main button into the collect action.
        fix(store, north = 20.0)
        assertEquals(View.VISIBLE, a.view(R.id.arrivalBanner).visibility)
        assertEquals(listOf("Você chegou na loja!", "20m da loja", "Coletar", "Cheguei na loja e coletei"),
            listOf(R.id.tvArrivalTitle, R.id.tvArrivalDistance, R.id.btnArrivalFinish, R.id.btnUpdateStatus).map { a.text(it) })
        assertTrue(a.view(R.id.btnUpdateStatus).isEnabled)
        // 300 ms of real time plus an idle let any ping caused by the second fix run before
        // counting.
        Thread.sleep(300); TestHost.idle()
        assertEquals("no second ping within the moving interval", 1, pings)
    }

    @Test
    fun showsTheServersMessageWhenTheOrderCannotBeLoaded() {
        signIn()
        val intent = Intent(app, OrderDetailActivity::class.java).putExtra(OrderDetailActivity.EXTRA_ORDER_ID, 104) // Mariana's
        val error = Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get().findViewById<TextView>(R.id.tvError)
        // The load fails in a background call and only then shows the server's message, hence the
        // wait.
        TestHost.waitFor { error.isShown }
        assertEquals("Pedido não encontrado.", error.text.toString())
    }

    @Test
    fun closesWithoutAnOrderAndFallsBackWhenTheServersFail() {
        // Without EXTRA_ORDER_ID the activity is already finishing after create; destroy then ends
        // its lifecycle.
        Robolectric.buildActivity(OrderDetailActivity::class.java).create().also { assertTrue(it.get().isFinishing) }.destroy()

        // A Mapbox token the server no longer accepts; a moving interval of 2 s (floored at 5 s).
        signIn(DriverConfig(mapboxToken = "pk.expired", storeName = "Sabor do Recife", intervalMoving = 2))
        val a = open(101)
        // Resetting after the order has loaded keeps it on screen while every later ping is
        // rejected.
        server.reset() // the session is dropped: pings fail
        fix(-8.07 to -34.88)
        // '--' means no ETA, since no route comes back; the distance then falls back to the
        // order's own value.
        TestHost.waitFor { a.text(R.id.tvEta) == "--" }
        assertEquals("the order's own distance", "1,0 km", a.text(R.id.tvDistanceMetric))
        // The rejected ping is retried once, so two requests are logged.
        TestHost.waitFor { pings == 2 }
        Thread.sleep(1_500)
        fix(-8.07 to -34.88, north = 50.0)
        Thread.sleep(300); TestHost.idle()
        // About 1.8 s after the retry, a fix 50 m away still sends nothing: the next ping waits
        // for the floored interval.
        assertEquals("one retry, then nothing within 5 s", 2, pings)
    }
}
