/*
 * Checks the profile tab after a PIN login through LoginActivity, so the session holds what login
 * stored: driver, store, phone, vehicle and proof mode. The totals are awaited because they arrive
 * after the tab opens. Logout goes through a confirmation dialog: accepting ends the token on the
 * server, stops location tracking, clears the session and restarts at LoginActivity in a new task,
 * while cancelling changes nothing. A session holding only a token shows placeholder texts.
 */
package com.melrevio.entregador.ui

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrevio.entregador.*
import com.melrevio.entregador.service.LocationForegroundService
import com.melrevio.entregador.util.SessionManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    private val server = TestHost.server
    private val app = RuntimeEnvironment.getApplication()
    private val session get() = SessionManager(app)
    private lateinit var activity: DashboardActivity

    @Before
    fun setUp() {
        server.reset()
        TestHost.startProviders()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun logIn(phone: String, pin: String) {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btnModePin).performClick()
        login.findViewById<EditText>(R.id.etPhone).setText(phone)
        login.findViewById<EditText>(R.id.etPin).setText(pin)
        login.findViewById<View>(R.id.btnLoginPin).performClick()
        TestHost.waitFor { login.isFinishing }
        activity = TestHost.follow(login, DashboardActivity::class.java)
    }

    private fun openProfile() {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_profile
        TestHost.idle()
    }

    private fun text(id: Int) = activity.findViewById<View>(R.id.fragmentContainer).findViewById<TextView>(id).text.toString()

    /**
     * Returns the confirmation dialog that the logout button opened; each caller chooses which
     * button to press.
     */
    private fun tapLogout() = activity.findViewById<View>(R.id.btnLogout).performClick().let { TestHost.idle(); ShadowDialog.getLatestDialog() as AlertDialog }

    @Test
    fun showsTheDriverAndLogsOut() {
        logIn("(81) 99876-5432", "1234")
        openProfile()
        assertEquals(listOf("Carlos Henrique Lima", "Sabor do Recife", "(81) 99876-5432", "Moto Honda CG 160 • PEX4B21",
            "Foto opcional, disponível em cada entrega", "Versão 1.0.1"),
            listOf(R.id.tvDriverName, R.id.tvStore, R.id.tvDriverPhone, R.id.tvDriverVehicle, R.id.tvProofMode, R.id.tvAppVersion).map(::text))
        // The counts arrive after the tab opens, so this waits; the other totals are read only
        // once deliveries show 11.
        TestHost.waitFor { text(R.id.tvTotalDeliveries) == "11" }
        assertEquals("9", text(R.id.tvTotalDays))
        assertEquals("R$\u00a0377,62", text(R.id.tvTotalEarnings))

        // Read before logout, because afterwards the session token is expected to be empty.
        val token = session.apiToken
        tapLogout().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestHost.waitFor { activity.isFinishing }
        assertNull(server.driverIdOf(token)) // auth/logout ended it
        // Logging out must send the location service its stop action, read here from the services
        // the application started.
        val stop = shadowOf(app).nextStartedService
        assertEquals(LocationForegroundService::class.java.name to "ACTION_STOP_LOCATION", stop.component!!.className to stop.action)
        assertFalse(session.isLoggedIn() || session.apiToken.isNotEmpty())
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // These two flags together clear the existing task, so Back cannot return to the
        // dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
    }

    @Test
    fun showsWhatTheSessionHoldsAndKeepsItWhenLogoutIsCancelled() {
        // With the server requiring a proof photo, the proof mode text switches to the mandatory
        // one checked below.
        server.proofRequired = true
        logIn("(81) 99654-0011", "5678") // João rides a bicycle with no plate
        // proofRequired reaches the session after login, so the profile is opened only once it is
        // stored.
        TestHost.waitFor { session.proofRequired }
        openProfile()
        assertEquals("Bicicleta", text(R.id.tvDriverVehicle))
        assertEquals("Foto obrigatória antes de finalizar", text(R.id.tvProofMode))
        tapLogout().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestHost.idle()
        assertTrue(session.isLoggedIn() && !activity.isFinishing && server.requestLog.none { "logout" in it })

        // A session that holds no profile of the driver.
        session.logout()
        // Writing only a token, with no login, leaves the session without the driver's name, phone
        // and vehicle, whose fallbacks are checked below.
        session.apply { apiToken = server.issueToken(1); loggedIn = true }
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        openProfile()
        assertEquals(listOf("Entregador", "Não informado", "Não informado"), listOf(R.id.tvDriverName, R.id.tvDriverPhone, R.id.tvDriverVehicle).map(::text))
    }
}
