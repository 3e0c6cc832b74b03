/*
 * Shared base for the order-detail tests: every test first calls signIn, and only then opens the
 * screen. signIn resets the stub server, restarts the app's providers and writes a logged-in
 * session. open launches OrderDetailActivity as a tap would and waits for the order to load. place
 * and fix turn the server's coordinates into simulated GPS fixes, and the extension members read
 * views, the map and the latest dialog. Server calls run off the main thread while the UI runs on
 * the main looper, so every wait goes through TestHost.
 */
package com.melrevio.entregador

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melrevio.entregador.model.DriverConfig
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.LocationSyncGate
import com.melrevio.entregador.util.SessionManager
import okhttp3.OkHttpClient
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** The host's part in the order-detail tests: session, the screen as a tap opens it, GPS fixes, dialogs. */
abstract class OrderDetailHost {
    /**
     * A getter, so each access reads TestHost's single lazily started stub server.
     */
    val server get() = TestHost.server
    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh server; a session as a login leaves it (config from the server unless given). */
    fun signIn(config: DriverConfig? = null, serverSetup: StubServer.() -> Unit = {}) {
        // The reset comes before serverSetup so the setup survives it, and both come before the
        // config fetch so the fetched config reflects them.
        server.reset(); server.serverSetup()
        // Providers and the sync gate are reset so nothing bound to a previous test's application
        // is reused.
        TestHost.startProviders(); LocationSyncGate.resetForTests()
        SessionManager(app).apply {
            // issueToken(1) makes the server accept this token for driver 1; the config is then
            // fetched with it over a plain client unless the test passes one.
            apiToken = server.issueToken(1); loggedIn = true
            saveConfig(config ?: ApiService(OkHttpClient()).getConfig(apiToken))
        }
        // The location permission is granted before any screen opens, so the screen can receive
        // the simulated GPS fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    fun open(orderId: Int): OrderDetailActivity {
        val intent = Intent(app, OrderDetailActivity::class.java).putExtra(OrderDetailActivity.EXTRA_ORDER_ID, orderId)
        // setup runs create, start and resume; the wait below ends once the order number view is
        // filled, meaning the order has loaded.
        return Robolectric.buildActivity(OrderDetailActivity::class.java, intent).setup().get()
            .also { a -> TestHost.waitFor { a.text(R.id.tvOrderNumber).isNotEmpty() } }
    }

    /** Where the server puts an order's customer (or its "store"). */
    fun place(orderId: Int, of: String = "delivery_dropoff") =
        server.order(orderId)!!.getAsJsonObject(of).let { it["lat"].asDouble to it["lng"].asDouble }

    /** A GPS fix [north] metres north of the point. */
    fun fix(point: Pair<Double, Double>, north: Double = 0.0) {
        // A degree of latitude is about 111,000 m, so north = 20.0 adds 20 / 111000 ≈ 0.00018° to
        // the latitude; longitude is unchanged.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = point.first + north / 111_000.0; longitude = point.second; accuracy = 5f; time = System.currentTimeMillis()
        })
        // Idling delivers the fix to listeners on the main looper before the caller asserts.
        TestHost.idle()
    }

    fun OrderDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun OrderDetailActivity.view(id: Int): View = findViewById(id)
    fun OrderDetailActivity.click(id: Int) = view(id).performClick()
    fun OrderDetailActivity.shown() = TestHost.idle(500).let { TestHost.texts(window.decorView) } // snackbars slide in
    /**
     * The map is delivered through getMapAsync on the looper, so one idle fills the one-slot
     * array; !! fails the test if the map never became ready.
     */
    val OrderDetailActivity.map: MapLibreMap
        get() = arrayOfNulls<MapLibreMap>(1).also { m -> (view(R.id.mapView) as MapView).getMapAsync { m[0] = it }; TestHost.idle() }[0]!!

    /**
     * Waits until the newest dialog is showing, so an earlier dismissed one is never returned; the
     * cast expects an AppCompat AlertDialog.
     */
    fun dialog() = TestHost.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }.let { ShadowDialog.getLatestDialog() as AlertDialog }
    /**
     * The title view comes from AppCompat's layout, while the message uses the platform id.
     */
    val AlertDialog.title get() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    fun AlertDialog.confirm() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}
