/*
 * Draws a bar chart of up to seven labelled amounts. submitValues keeps the newest entries and
 * requests a redraw. onDraw then scales each bar against the largest amount, sets all bars on a
 * shared baseline above the label row and prints each rounded amount in a fixed row at the top.
 * The final entry is drawn with its own paint.
 */
package com.melrevio.entregador.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.melrevio.entregador.R
import java.util.Locale

class WeeklyEarningsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.muted)
        textSize = 10f * density
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.on_surface_variant)
        textSize = 8f * density
        textAlign = Paint.Align.CENTER
    }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#806366F1")
    }
    private val currentBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.primary)
    }

    private var values: List<Pair<String, Double>> = emptyList()

    fun submitValues(newValues: List<Pair<String, Double>>) {
        // Only the last seven entries are kept, in their given order, so the newest stays last.
        values = newValues.takeLast(7)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Returning here on an empty list also avoids dividing the width by zero below.
        if (values.isEmpty()) return

        val bottomLabelSpace = 24f * density
        val topPadding = 12f * density
        val valueSpace = 15f * density
        val usableHeight = height - bottomLabelSpace - valueSpace - topPadding
        // Each entry gets an equal column with its bar centred in it. For example, a width of 350
        // px with seven values gives 50 px columns and 25 px bars.
        val column = width.toFloat() / values.size
        val barWidth = column * 0.5f
        // Flooring the maximum at 1.0 prevents division by zero. It also means amounts below 1 are
        // not stretched: with 0.4 and 0.2, the fractions stay 0.4 and 0.2.
        val maxValue = values.maxOfOrNull { it.second }?.coerceAtLeast(1.0) ?: 1.0

        values.forEachIndexed { index, (label, value) ->
            val centerX = index * column + column / 2f
            val fraction = (value / maxValue).toFloat().coerceIn(0f, 1f)
            val minBarHeight = 5f * density
            // Zero or negative amounts draw no bar. A positive amount keeps at least 5 dp of
            // height, so for max 200 and value 1 the bar still shows.
            val barHeight = if (value > 0.0) (usableHeight * fraction).coerceAtLeast(minBarHeight) else 0f
            val top = topPadding + valueSpace + usableHeight - barHeight
            val bottom = topPadding + valueSpace + usableHeight
            val rect = RectF(centerX - barWidth / 2f, top, centerX + barWidth / 2f, bottom)

            if (value > 0.0) {
                // The most recent entry is highlighted
                canvas.drawRoundRect(rect, 8f * density, 8f * density, if (index == values.lastIndex) currentBarPaint else barPaint)
                // The amount is printed with no decimals, using the Brazilian Portuguese locale,
                // just above the bar area at the same height for every column.
                canvas.drawText(String.format(Locale("pt", "BR"), "%.0f", value), centerX, topPadding + valueSpace - 3f * density, valuePaint)
            }
            canvas.drawText(label, centerX, height - 5f * density, labelPaint)
        }
    }
}
