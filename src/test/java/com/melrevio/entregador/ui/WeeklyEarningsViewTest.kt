/*
 * Draws WeeklyEarningsView onto a bitmap canvas at a fixed size and inspects what Robolectric's
 * ShadowCanvas recorded: the texts in drawing order and the rounded-rectangle bars with their
 * paints. The tests check that only the last seven values are drawn and that the newest day's bar
 * alone uses the primary colour. They also check that days with zero or negative earnings keep
 * their label but get no value text or bar.
 */
package com.melrevio.entregador.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import com.melrevio.entregador.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCanvas

@RunWith(RobolectricTestRunner::class)
class WeeklyEarningsViewTest {

    private val app = RuntimeEnvironment.getApplication()
    private val primary = app.getColor(R.color.primary)

    /** Lays the chart out at 700 x 300 px, as a screen would, and draws it on a bitmap. */
    private fun draw(values: List<Pair<String, Double>>): ShadowCanvas {
        val view = WeeklyEarningsView(app)
        view.measure(MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
        view.layout(0, 0, 700, 300)
        view.submitValues(values)
        val canvas = Canvas(Bitmap.createBitmap(700, 300, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return shadowOf(canvas)
    }

    private fun ShadowCanvas.texts() = (0 until textHistoryCount).map { getDrawnTextEvent(it).text }
    private fun ShadowCanvas.bars() = (0 until roundRectPaintHistoryCount).map { getDrawnRoundRect(it) }

    @Test
    fun drawsTheLastSevenDaysWithTheNewestHighlighted() {
        val days = listOf("qui", "sex", "sáb", "dom", "seg", "ter", "qua", "qui", "sex")
        // Nine days worth 40, 50 and so on up to 120; only the last seven (60 to 120) should be
        // drawn, each value's text before its day label.
        val canvas = draw(days.mapIndexed { i, day -> day to 40.0 + 10 * i })

        assertEquals(listOf("60", "sáb", "70", "dom", "80", "seg", "90", "ter", "100", "qua", "110", "qui", "120", "sex"), canvas.texts())
        val bars = canvas.bars()
        assertEquals(7, bars.size)
        assertEquals(listOf(primary), bars.map { it.paint.color }.filter { it == primary })
        assertEquals(primary, bars.last().paint.color)
        // Bars sorted by x match bars sorted by height, so heights rise from left to right as the
        // values do.
        assertEquals(bars.sortedBy { it.left }, bars.sortedBy { it.bottom - it.top })
    }

    @Test
    fun drawsNoBarForDaysWithoutEarnings() {
        val canvas = draw(listOf("seg" to 50.0, "ter" to 0.0, "qua" to -12.0, "qui" to 25.0, "sex" to 0.0))
        assertEquals(listOf("50", "seg", "ter", "qua", "25", "qui", "sex"), canvas.texts())
        val bars = canvas.bars()
        assertEquals(2, bars.size)
        // The newest day, sex, earns 0 and has no bar, so no drawn bar may carry the highlight.
        bars.forEach { assertNotEquals(primary, it.paint.color) }
    }
}
