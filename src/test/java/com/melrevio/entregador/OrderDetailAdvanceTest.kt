/*
 * Drives the order-detail screen through moving an order's status forward against the stub server.
 * It uses the shared host helpers to sign in, open the screen and feed GPS fixes. The first test
 * collects at the store, where one confirmation moves both pending orders there to picked_up. It
 * then delivers at the customer, which finishes the screen and opens whichever remaining order
 * lies nearest the delivered customer. The second test checks that the status button stays
 * disabled until the order is the route's current stop and the driver is close to the customer,
 * and that a required photo keeps the status request from being sent.
 */
package com.melrevio.entregador

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.haversineKm

@RunWith(RobolectricTestRunner::class)
class OrderDetailAdvanceTest : OrderDetailHost() {
    /**
     * Reads the status stored on the stub server, so assertions check what was sent rather than
     * what the screen shows; the !! makes an unknown id fail the test.
     */
    private fun status(id: Int) = server.order(id)!!["delivery_status"].asString

    @Test
    fun collectsEveryPickupAtTheStoreThenDeliversAndOpensTheNextStop() {
        signIn()
        val a = open(101)
        // A fix exactly on order 101's store point puts the driver at the store, which turns the
        // status button into the collect action.
        fix(place(101, "store"))
        a.click(R.id.btnUpdateStatus)
        // Orders 101 and 102 share this store, so the count in the question is 2; both are checked
        // as picked_up once the dialog is confirmed.
        assertEquals("Confirma que você coletou os 2 pedidos pendentes nessa loja?", dialog().message)
        dialog().confirm()
        TestHost.waitFor { a.text(R.id.tvStatus) == "EM ROTA" }
        assertEquals(listOf("picked_up", "picked_up"), listOf(status(101), status(102)))

        val customer = place(101)
        // Ten metres north of the customer is close enough for the arrival banner and the delivery
        // confirmation.
        fix(customer, north = 10.0)
        assertEquals(listOf("Você chegou!", "Confirmar Entrega"), listOf(a.text(R.id.tvArrivalTitle), a.text(R.id.btnUpdateStatus)))
        a.click(R.id.btnArrivalFinish)
        dialog().confirm()
        TestHost.waitFor { a.isFinishing }
        assertEquals("delivered", status(101))
        // A request to the next-route endpoint must appear in the log after the delivery.
        assertTrue(server.requestLog.any { it.endsWith("/routes/next") })
        // The expected next stop is computed independently: of 102 and 103, the one whose customer
        // is nearest the delivered customer by great-circle distance.
        val next = listOf(102, 103).minBy { place(it).let { p -> haversineKm(customer.first, customer.second, p.first, p.second) } }
        val opened = TestHost.follow(a, OrderDetailActivity::class.java)
        assertEquals(next, opened.intent.getIntExtra(OrderDetailActivity.EXTRA_ORDER_ID, 0))
        // The opened order is already in route, so its screen starts at the delivery stage without
        // any new confirmation.
        TestHost.waitFor { opened.text(R.id.tvStatus) == "EM ROTA" }
    }

    @Test
    fun deliveryWaitsForItsTurnTheCustomerAndTheProof() {
        // The trailing lambda is serverSetup. It makes the server require proof before sign-in
        // fetches the config, so the saved config demands a photo.
        signIn { proofRequired = true }
        // With the driver at the store, the route's current stop is order 101 (the nearest).
        val waiting = open(103)
        TestHost.waitFor { waiting.text(R.id.btnUpdateStatus) == "Aguarde a vez deste pedido na rota" }
        assertFalse(waiting.view(R.id.btnUpdateStatus).isEnabled)
        waiting.finish()

        val customer = place(103)
        // With the driver at customer 103's point, 103 becomes the nearest stop and so the current
        // one before the screen is opened again.
        fix(customer)
        val a = open(103)
        // At 80 m the button only guides and stays disabled; the later fix at 5 m is close enough
        // to enable it.
        fix(customer, north = 80.0)
        assertEquals("Siga até o cliente", a.text(R.id.btnUpdateStatus))
        assertFalse(a.view(R.id.btnUpdateStatus).isEnabled)
        fix(customer, north = 5.0)
        TestHost.waitFor { a.view(R.id.btnUpdateStatus).isEnabled }
        a.click(R.id.btnUpdateStatus)
        assertEquals("Foto obrigatória", dialog().title)
        // Half a second more of looper time gives any status request time to reach the log before
        // asserting that none was sent.
        TestHost.idle(500)
        assertTrue(status(103) == "picked_up" && server.requestLog.none { it.endsWith("/status") })
    }
}
