/*
 * Drives the dashboard's history tab under Robolectric against the test server. openHistory stores
 * a server-issued token in SessionManager, builds DashboardActivity and selects the history item
 * in the bottom bar. Views are looked up inside the fragment container, and rows() turns each
 * laid-out RecyclerView child into its list of texts. The tests cover the per-day list with week
 * and month totals, opening a day, pull-to-refresh, the expired-session error and the empty state.
 */
package com.melrevio.entregador.ui

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melrevio.entregador.*
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.SessionManager
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HistoryFragmentTest {

    private val server = TestHost.server
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: DashboardActivity
    private lateinit var token: String

    @Before
    fun setUp() {
        server.reset()
        TestHost.startProviders()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun openHistory(driverId: Int) {
        token = server.issueToken(driverId)
        SessionManager(app).apply { apiToken = token; loggedIn = true }
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_history
        TestHost.idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById<View>(R.id.fragmentContainer).findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private val list get() = view<RecyclerView>(R.id.recyclerView)
    private fun rows() = (0 until list.childCount).map { TestHost.texts(list.getChildAt(it)) }
    /**
     * Each check first runs TestHost.idle(20), so queued work can move on between checks.
     */
    private fun laidOut(done: () -> Boolean) = TestHost.waitFor { TestHost.idle(20); done() }

    /**
     * Builds the heading a row shows for that day: weekday, day and month in Brazilian Portuguese
     * with the first letter raised, so "segunda-feira" begins as "Segunda-feira".
     */
    private fun label(daysAgo: Long) = LocalDate.now().minusDays(daysAgo)
        .format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", Locale("pt", "BR"))).replaceFirstChar { it.uppercase() }

    /** The pull: its gesture and spinner animation are the library's, whose end calls this listener. */
    private fun pull() = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(view(R.id.swipeRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun listsTheEarnedDaysWithTheirTotalsAndOpensADay() {
        openHistory(1)
        laidOut { list.childCount > 2 && text(R.id.tvMonthEarnings) != "R$\u00a00,00" }
        assertEquals(listOf(label(0), "2 entregas", "R$\u00a045,40"), rows()[0])
        assertEquals(listOf(label(1), "2 entregas", "R$\u00a057,24"), rows()[1])
        assertEquals(listOf(label(2), "1 entrega", "R$\u00a042,20"), rows()[2])
        assertEquals("R$\u00a0219,86", text(R.id.tvWeekEarnings))
        assertEquals("R$\u00a0377,62", text(R.id.tvMonthEarnings))

        // Child 1 is yesterday's row, so the detail screen must receive yesterday's ISO date
        // (yyyy-MM-dd) as extra_date.
        list.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(EarningsDayDetailActivity::class.java.name, started.component!!.className)
        assertEquals(LocalDate.now().minusDays(1).toString(), started.getStringExtra("extra_date"))
    }

    @Test
    fun refreshesOnPullAndShowsTheEmptyAndErrorStates() {
        openHistory(1)
        laidOut { list.childCount > 0 }
        val api = ApiService(OkHttpClient())
        // Delivering order 103 outside the app adds a delivery to today, which only a refetch
        // shows: the wait below turns today's count from 2 to 3.
        api.updateOrderStatus(token, 103, "delivered")
        pull()
        laidOut { rows()[0][1] == "3 entregas" }

        api.logout(token) // the session ends elsewhere
        pull()
        TestHost.waitFor { view<View>(R.id.tvError).visibility == View.VISIBLE }
        assertEquals("Sessão expirada. Entre novamente.", text(R.id.tvError))
        assertEquals(View.GONE, list.visibility)

        // Driver 3 is expected to have no earned days, so the list hides and the empty text shows.
        openHistory(3)
        TestHost.waitFor { view<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, list.visibility)
    }
}
