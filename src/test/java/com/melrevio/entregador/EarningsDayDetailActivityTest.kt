package com.melrevio.entregador

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melrevio.entregador.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class EarningsDayDetailActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: EarningsDayDetailActivity

    @Before
    fun setUp() {
        TestHost.server.reset()
        SessionManager(app).apply { apiToken = TestHost.server.issueToken(1); loggedIn = true }
    }

    private fun open(daysAgo: Long?) {
        val intent = Intent(app, EarningsDayDetailActivity::class.java)
        daysAgo?.let { intent.putExtra("extra_date", LocalDate.now().minusDays(it).toString()) }
        activity = Robolectric.buildActivity(EarningsDayDetailActivity::class.java, intent).setup().get()
        if (daysAgo != null) TestHost.waitFor { !shown(R.id.progressBar) }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsTheDaysReportAndOpensItsOrders() {
        open(1)
        val day = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM", Locale("pt", "BR")))
        assertEquals(day.replaceFirstChar { it.uppercase() }, text(R.id.tvDate))
        assertEquals("2", text(R.id.tvDeliveriesCount))
        assertEquals("R$\u00a022,24", text(R.id.tvFees))
        assertEquals("R$\u00a030,00", text(R.id.tvDaily))
        assertEquals("R$\u00a05,00", text(R.id.tvAdjustments))
        assertEquals("R$\u00a050,96 (repassar à loja)", text(R.id.tvCash))
        assertEquals("R$\u00a057,24", text(R.id.tvTotalEarnings))
        assertTrue(shown(R.id.rowDaily) && shown(R.id.rowAdjustments) && shown(R.id.rowCash))

        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestHost.waitFor { TestHost.idle(20); list.childCount == 2 }
        assertEquals("#112", TestHost.texts(list.getChildAt(0))[0])
        list.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(OrderDetailActivity::class.java.name, started.component!!.className)
        assertEquals(113, started.getIntExtra("extra_order_id", 0))
    }

    @Test
    fun showsEachRowOnlyByItsRule() {
        open(2) // one paid order, no adjustment
        assertTrue(shown(R.id.rowDaily) && !shown(R.id.rowAdjustments) && !shown(R.id.rowCash))

        open(3) // a deduction
        assertEquals("-R$\u00a03,50", text(R.id.tvAdjustments))
        assertTrue(shown(R.id.rowAdjustments))

        open(4) // nothing that day
        assertEquals("0", text(R.id.tvDeliveriesCount))
        assertTrue(!shown(R.id.rowDaily) && !shown(R.id.rowAdjustments) && !shown(R.id.rowCash))
        assertTrue(shown(R.id.tvEmptyOrders) && !shown(R.id.recyclerView))

        open(null)
        assertTrue(activity.isFinishing)
    }
}
