package com.melrevio.entregador

import android.Manifest
import android.widget.CompoundButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrevio.entregador.network.WebSocketManager
import java.time.LocalTime
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest : DashboardHost() {

    private val start = ".service.LocationForegroundService:ACTION_START_LOCATION"
    private val stop = ".service.LocationForegroundService:ACTION_STOP_LOCATION"
    private val active = listOf("#101", "#102", "#103")
    private val available = listOf("#201", "#202", "#203")
    /** Online time counts from midnight: a shift longer than today so far shows less. */
    private fun today(minutes: Int) = LocalTime.now().toSecondOfDay() / 60 > minutes + 1
    private fun switch() = a.findViewById<CompoundButton>(R.id.switchOnline)
    private fun badge() = a.findViewById<BottomNavigationView>(R.id.bottomNavigation).getBadge(R.id.nav_home)
    private fun accept(id: Int) = row(R.id.recyclerAvailable, id).findViewById<android.view.View>(R.id.btnAccept).performClick()

    @Test
    fun homeShowsTheDriversDay() {
        login(online = true)
        server.openShift(1, 125)
        start()
        await("ENTREGAS RÁPIDAS NO RECIFE") { text(R.id.tvAppTagline) }
        assertEquals("Olá, Carlos", text(R.id.tvDriverName))
        assertEquals("Sabor do Recife", text(R.id.tvStoreName))
        await(active) { rows(R.id.recyclerOrders) }
        assertEquals(3, badge()!!.number)
        assertTrue(badge()!!.isVisible)
        await("R$ 45,40") { text(R.id.tvTodayEarnings) }
        assertEquals("2 entregas", text(R.id.tvTodayDeliveries))
        if (today(125)) assertEquals("2h 5min online", text(R.id.tvTodayOnline))
    }

    @Test
    fun homeShowsEmptyAndErrorStates() {
        val token = login(driverId = 3)
        start()
        await(true) { shown(R.id.tvEmpty) }
        assertEquals("Nenhum pedido ativo no momento.", text(R.id.tvEmpty))
        assertNull(badge())

        api.logout(token)
        click(R.id.btnRefreshOrders)
        await("Sessão expirada. Entre novamente.") { if (shown(R.id.tvError)) text(R.id.tvError) else "" }
        assertFalse(shown(R.id.tvEmpty))
    }

    @Test
    fun homeReloadsByButtonPullAndPollingWhileOnline() {
        val token = login(online = true)
        start()
        await(active) { rows(R.id.recyclerOrders) }
        // The driver takes orders on another device; only a reload shows them here.
        api.acceptOrder(token, 201)
        click(R.id.btnRefreshOrders)
        await(true) { "#201" in rows(R.id.recyclerOrders) }
        api.acceptOrder(token, 203)
        pull()
        await(true) { "#203" in rows(R.id.recyclerOrders) }
        api.acceptOrder(token, 202)
        TestHost.idle(12_000)
        await(true) { "#202" in rows(R.id.recyclerOrders) }
        assertEquals(6, badge()!!.number)
    }

    @Test
    fun theServersOpenShiftWinsOverTheStoredFlag() {
        val token = login()
        server.openShift(1, 45)
        start()
        await(true) { switch().isChecked }
        assertTrue(session.isOnline())
        assertEquals("Online", text(R.id.tvOnlineStatus))
        if (today(45)) assertEquals("45min online", text(R.id.tvTodayOnline))
        assertEquals(listOf(start), services())

        api.setStatus(token, false)
        click(R.id.btnRefreshOrders)
        await(false) { switch().isChecked }
        assertFalse(session.isOnline())
        assertEquals(listOf(stop), services())
    }

    @Test
    fun switchGoesOnlineAndOffline() {
        login()
        start()
        await("ENTREGAS RÁPIDAS NO RECIFE") { text(R.id.tvAppTagline) }
        await("R$ 45,40") { text(R.id.tvTodayEarnings) } // the first load's shift sync is done
        switch().performClick()
        await(true) { start in services() }
        assertTrue(server.isOnline(1))
        assertTrue(session.isOnline())
        assertEquals("Online — Recebendo entregas", text(R.id.tvOnlineTitle))

        switch().performClick()
        await(true) { stop in services() }
        assertFalse(server.isOnline(1))
        assertFalse(session.isOnline())
        assertEquals("Offline", text(R.id.tvOnlineStatus))
    }

    @Test
    fun switchAsksForLocationAndGoesBackWhenTheServerFails() {
        val token = login(location = false)
        start()
        switch().performClick()
        await(true) { session.isOnline() }
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals(emptyList<String>(), services())

        api.logout(token)
        switch().performClick()
        await(true) { "Sessão expirada. Entre novamente." in snacks() }
        assertTrue(switch().isChecked)
        assertTrue(session.isOnline())
    }

    @Test
    fun acceptsAnAvailableOrderAndOpensIt() {
        login(online = true)
        start()
        await(available) { rows(R.id.recyclerAvailable) }
        accept(201)
        assertEquals("Aceitar pedido #201", dialog()!!.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        confirm()
        await(true) { "Pedido aceito. A rota já está pronta." in snacks() }
        assertEquals(201, opened())
        assertEquals(1, server.order(201)!!["driver_id"].asInt)
        await(listOf("#202", "#203")) { rows(R.id.recyclerAvailable) }
        await(true) { "#201" in rows(R.id.recyclerOrders) }
    }

    @Test
    fun acceptNeedsOnlineAnOrderStillFreeAndDispatchesIfood() {
        val token = login(online = true)
        start()
        await(available) { rows(R.id.recyclerAvailable) }

        accept(201)
        api.acceptOrder(server.issueToken(2), 201) // another driver, while the dialog is open
        confirm()
        await(true) { "Este pedido já foi aceito por outro entregador." in snacks() }
        assertNull(opened())
        assertEquals(2, server.order(201)!!["driver_id"].asInt)

        accept(202)
        confirm()
        await(202) { opened() }
        assertTrue(server.order(202)!!["ifood_dispatched"].asBoolean)

        // The shift closes elsewhere: the dashboard goes offline, and a row still bound refuses to accept.
        api.setStatus(token, false)
        click(R.id.btnRefreshOrders)
        await(false) { session.isOnline() }
        val before = dialog()
        accept(203)
        await(true) { "Fique online antes de aceitar um pedido." in snacks() }
        assertTrue(dialog() === before)
        assertEquals("pending", server.order(203)!!["delivery_status"].asString)
    }

    @Test
    fun aiInsightsShowTheServersMessage() {
        val token = login()
        start()
        await(active) { rows(R.id.recyclerOrders) }
        assertEquals(api.getAiInsights(token), newDialog { click(R.id.btnAi) })
    }

    @Test
    fun aiInsightsFallBackToLocalAdvice() {
        val token = login()
        start()
        await(active) { rows(R.id.recyclerOrders) }
        server.aiAvailable = false
        val advice = newDialog { click(R.id.btnAi) }
        assertTrue(advice, advice.startsWith("Assistente Pedit\n\n1. Você tem 3 entregas ativas"))

        api.logout(token)
        assertEquals(advice, newDialog { click(R.id.btnAi) })
    }

    @Test
    fun realtimeEventsReachTheAvailableList() {
        login(online = true)
        start()
        // This test's connection (an earlier test's socket may still be closing) subscribes right after it opens.
        TestHost.waitFor { WebSocketManager.getInstance(OkHttpClient()).isConnected() }
        Thread.sleep(300)
        await(true) { setOf("private-driver.1", "private-store.1.drivers") in server.subscriptions }
        await(available) { rows(R.id.recyclerAvailable) }

        val id = server.makeOrderAvailable("Rita Gomes")
        await(available.toSet() + "#$id") { rows(R.id.recyclerAvailable).toSet() }
        await(true) { TestHost.idle(300); "Novo pedido disponível para entrega." in snacks() }

        api.acceptOrder(server.issueToken(2), 201)
        await(setOf("#202", "#203", "#$id")) { rows(R.id.recyclerAvailable).toSet() }

        val pongs = server.pongs
        server.pingSockets()
        await(true) { server.pongs > pongs }
    }
}
