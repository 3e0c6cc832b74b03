/*
 * Tests LocationForegroundService, which tracks GPS in the foreground and reports each fix. Setup
 * resets the stub server, providers and sync gate, logs in driver 1 and sets the battery level to
 * 57. It then connects the realtime socket and waits until it subscribes to the driver's private
 * channel. Each fix is sent as a realtime event, while HTTP pings are limited to one within the
 * interval. The stop action ends the foreground service and both reports, and tearDown disconnects
 * the socket.
 */
package com.melrevio.entregador.service

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import com.melrevio.entregador.R
import com.melrevio.entregador.TestHost
import com.melrevio.entregador.model.Driver
import com.melrevio.entregador.network.WebSocketManager
import com.melrevio.entregador.util.LocationSyncGate
import com.melrevio.entregador.util.SessionManager
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {

    private val server = TestHost.server
    private val app = RuntimeEnvironment.getApplication()
    private val gps = shadowOf(app.getSystemService(LocationManager::class.java))
    private lateinit var realtime: WebSocketManager

    @Before
    fun setUp() {
        server.reset()
        TestHost.startProviders()
        // startProviders has just cleared the shared instance, so this test gets a new manager.
        realtime = WebSocketManager.getInstance(OkHttpClient())
        LocationSyncGate.resetForTests()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The value 57 is read back from the ping body.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        val token = server.issueToken(1)
        SessionManager(app).apply { apiToken = token; loggedIn = true; saveDriverInfo(Driver(id = 1)) }
        // The dashboard keeps the realtime socket open while online.
        realtime.connect(token, 1, 1)
        // Tests begin only after the server has seen the subscription to driver 1's private
        // channel.
        TestHost.waitFor { realtime.isConnected() && server.subscriptions.any { "private-driver.1" in it } }
    }

    @After
    fun tearDown() = realtime.disconnect()

    /**
     * Creates the service, then delivers the start action as command id 1.
     */
    private fun start() = Robolectric.buildService(LocationForegroundService::class.java, intent(LocationForegroundService.ACTION_START_LOCATION))
        .create().startCommand(0, 1)

    private fun intent(action: String) = Intent(app, LocationForegroundService::class.java).setAction(action)

    /**
     * Simulates a 6 m accurate GPS fix and idles so it reaches the service's listener.
     */
    private fun fix(lat: Double, lng: Double) {
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 6f; time = System.currentTimeMillis()
        })
        TestHost.idle()
    }

    @Test
    fun tracksInTheForegroundAndSendsEachFix() {
        val service = start().get()
        val notification = shadowOf(service).lastForegroundNotification
        // The foreground notification's channel and text come from the app's string resources.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.notification_channel_location), channel.name)
        assertEquals(app.getString(R.string.notification_location_tracking), notification.extras.getCharSequence(Notification.EXTRA_TEXT))

        fix(-8.0598, -34.8804)
        // Each fix goes out two ways: an HTTP ping and a realtime event.
        TestHost.waitFor { server.pings.isNotEmpty() && server.realtimeLocations.isNotEmpty() }
        val ping = server.pings.single()
        assertEquals(1, ping.driverId)
        assertEquals(-8.0598, ping.body["lat"].asDouble, 1e-9)
        assertEquals(-34.8804, ping.body["lng"].asDouble, 1e-9)
        // The service marks its pings as background ones and adds the battery level set in setup.
        assertTrue(ping.body["is_background"].asBoolean)
        assertEquals(57, ping.body["battery_level"].asInt)
        assertEquals(-8.0598, server.realtimeLocations.single().body["lat"].asDouble, 1e-9)
    }

    @Test
    fun pingsOncePerIntervalAndStopsOnTheStopAction() {
        val controller = start()
        fix(-8.0598, -34.8804)
        // A second fix about 1 km west, at 0.0089° of longitude near latitude -8, right after the
        // first.
        fix(-8.0597, -34.8893)
        TestHost.waitFor { server.pings.isNotEmpty() && server.realtimeLocations.size == 2 }
        Thread.sleep(300)
        // After 300 ms more there is still one ping; the second fix reached only the realtime
        // channel.
        assertEquals(1, server.pings.size)

        // The stop action arrives as a second command to the same service, with id 2.
        controller.withIntent(intent(LocationForegroundService.ACTION_STOP_LOCATION)).startCommand(0, 2)
        val service = shadowOf(controller.get())
        assertTrue(service.isStoppedBySelf && service.isForegroundStopped)
        // Resetting the gate means a ping now would not be held back by the interval.
        LocationSyncGate.resetForTests()
        fix(-8.0610, -34.8853)
        Thread.sleep(300)
        // Neither count grows, so the stopped service sends neither report.
        assertEquals(1, server.pings.size)
        assertEquals(2, server.realtimeLocations.size)
    }
}
