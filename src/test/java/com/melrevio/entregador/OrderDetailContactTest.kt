/*
 * Checks the contact and detail actions of the order-detail screen by reading the intents it
 * starts instead of launching other apps. Robolectric's package manager resolves no app until
 * install registers one for a URI scheme, so each test controls which map app exists. The first
 * test covers dialing, a chat link with a prefilled greeting, navigation aimed at one package and
 * the details dialog. The second covers an order from another platform, which hides chat and shows
 * its own code, and the fallback from no map app to a generic geo URI.
 */
package com.melrevio.entregador

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderDetailContactTest : OrderDetailHost() {
    @Before
    fun setUp() = signIn()

    /** An installed app that opens VIEW intents with this scheme. */
    private fun install(pkg: String, scheme: String) = shadowOf(app.packageManager).run {
        addActivityIfNotPresent(ComponentName(pkg, "$pkg.Main"))
        // The filter needs the DEFAULT category, because implicit activity starts only resolve to
        // activities that declare it.
        addIntentFilterForActivity(ComponentName(pkg, "$pkg.Main"), IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }

    /**
     * Clicks, then pops the next intent the activity started; null means the click launched
     * nothing, and each call consumes one intent.
     */
    private fun OrderDetailActivity.started(button: Int): Intent? = click(button).let { shadowOf(this).nextStartedActivity }

    @Test
    fun callsMessagesNavigatesAndShowsTheDetails() {
        install("com.google.android.apps.maps", "google.navigation")
        val a = open(101)
        // The dial URI uses the stored local number, while the chat link adds the country code 55
        // in front of the same digits.
        assertEquals(Intent.ACTION_DIAL to "tel:81988887777", a.started(R.id.btnCall)!!.let { it.action to it.dataString })
        val chat = a.started(R.id.btnWhatsApp)!!.data!!
        assertEquals("https://wa.me/5581988887777", "${chat.scheme}://${chat.host}${chat.path}")
        assertEquals("Olá, Ana Souza. Sou o entregador do pedido #101 da Loja Exemplo.", chat.getQueryParameter("text"))
        val navigation = a.started(R.id.btnOpenMap)!!
        // With the navigation app installed, the intent uses its scheme with the dropoff
        // coordinates and mode d, and is pinned to that package.
        assertEquals("google.navigation:q=-8.0598,-34.8804&mode=d" to "com.google.android.apps.maps", navigation.dataString to navigation.`package`)

        a.click(R.id.btnDetails)
        assertEquals("Detalhes do pedido #101", dialog().title)
        // Each expected line must appear somewhere in the dialog message, which groups customer,
        // payment, note and items.
        listOf("Cliente: Ana Souza", "Pagamento: Dinheiro na entrega", "Observação: Apto 402, interfone 42",
            "2× X-Burguer — sem cebola", "2× Refrigerante lata").forEach { assertTrue(it, dialog().message.contains(it)) }
    }

    @Test
    fun iFoodOrdersHaveNoWhatsAppAndShowTheLocalizerAndMapsFallBack() {
        val a = open(103)
        // The order number shows the source platform and its external code instead of the numeric
        // id.
        assertEquals("IFOOD • #7Q2K", a.text(R.id.tvOrderNumber))
        // Chat is hidden for this platform's orders.
        assertEquals(View.GONE, a.view(R.id.btnWhatsApp).visibility)
        a.click(R.id.btnDetails)
        assertTrue(dialog().message.contains("Localizador iFood: 4821 5561\n\nItens\n1× Açaí 500 ml — com granola"))
        dialog().dismiss()

        // No app handles the navigation scheme or geo yet, so nothing starts and the no_map_app
        // text is shown instead.
        assertNull(a.started(R.id.btnOpenMap))
        assertTrue(a.shown().contains(app.getString(R.string.no_map_app)))
        install("org.osmand", "geo")
        val geo = a.started(R.id.btnOpenMap)!!
        // The fallback is a geo URI with the coordinates and the URL-encoded address as its query,
        // and no package, so any geo handler can open it.
        assertEquals("geo:-8.0419,-34.8915?q=Rua%20da%20Hora%2C%20512%2C%20Espinheiro%20-%20Recife" to null, geo.dataString to geo.`package`)
    }
}
