package com.melrevio.entregador

import com.melrevio.entregador.ui.AvailableOrdersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen hosted by the dashboard, whose view model it shares (the host's part: adding it to the FragmentManager). */
@RunWith(RobolectricTestRunner::class)
class AvailableOrdersFragmentTest : DashboardHost() {

    private val fetch = "GET courier.example/api/driver/orders/available"

    private fun host() {
        start()
        val fragment = AvailableOrdersFragment()
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        screen = fragment.requireView()
        await(listOf("#201", "#202", "#203")) { rows(R.id.recyclerView) }
    }

    @Test
    fun listsAcceptsAndOpensOrders() {
        login(online = true)
        host()
        val fetched = requests(fetch)
        pull()
        await(true) { requests(fetch) > fetched }

        row(R.id.recyclerView, 202).performClick()
        assertEquals(202, opened())

        row(R.id.recyclerView, 203).findViewById<android.view.View>(R.id.btnAccept).performClick()
        assertEquals("Deseja aceitar este pedido para Gabriela Costa?", message())
        confirm()
        await(listOf("#201", "#202")) { rows(R.id.recyclerView) }
        assertEquals(1, server.order(203)!!["driver_id"].asInt)
        assertEquals(203, opened())
    }

    @Test
    fun showsEmptyAndErrorStates() {
        val token = login(online = true)
        host()
        val other = server.issueToken(2)
        listOf(201, 202, 203).forEach { api.acceptOrder(other, it) }
        pull()
        await(true) { shown(R.id.tvEmpty) }
        assertEquals("Nenhum pedido disponível agora.", text(R.id.tvEmpty))
        assertEquals(emptyList<String>(), rows(R.id.recyclerView))

        api.logout(token)
        pull()
        await("Sessão expirada. Entre novamente.") { if (shown(R.id.tvError)) text(R.id.tvError) else "" }
        assertFalse(shown(R.id.tvEmpty))
    }
}
