/*
 * Lists earnings day by day, one row per day, and hands a tapped day to onDayClick. Each day's
 * date arrives as a yyyy-MM-dd string and is shown as a long pt-BR label. The formatters are
 * adapter fields shared by every holder.
 */
package com.melrevio.entregador.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melrevio.entregador.databinding.ItemEarningsDayBinding
import com.melrevio.entregador.model.EarningsDay
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

class EarningsDayAdapter(
    private val onDayClick: (EarningsDay) -> Unit
) : ListAdapter<EarningsDay, EarningsDayAdapter.DayViewHolder>(DayDiffCallback()) {

    private val apiFormat   = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * The label starts with the full weekday name. replaceFirstChar below capitalises its first
     * letter.
     */
    private val labelFormat = SimpleDateFormat("EEEE, d 'de' MMMM", Locale("pt", "BR"))
    private val currency    = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

    inner class DayViewHolder(private val binding: ItemEarningsDayBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(day: EarningsDay) {
            // If parsing throws or returns null, the raw date string is shown unchanged.
            val dateLabel = runCatching {
                apiFormat.parse(day.date)?.let { labelFormat.format(it) }
            }.getOrNull()?.replaceFirstChar { it.uppercase() } ?: day.date

            binding.tvDate.text       = dateLabel
            // The singular is used only for exactly 1, so 0 shows "0 entregas".
            binding.tvDeliveries.text = if (day.deliveries == 1) "1 entrega" else "${day.deliveries} entregas"
            binding.tvTotal.text      = currency.format(day.totalDriverEarnings)

            binding.root.setOnClickListener { onDayClick(day) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder =
        DayViewHolder(ItemEarningsDayBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) =
        holder.bind(getItem(position))

    class DayDiffCallback : DiffUtil.ItemCallback<EarningsDay>() {
        // Rows are keyed by the date string, so two entries with the same date count as one item.
        override fun areItemsTheSame(a: EarningsDay, b: EarningsDay)    = a.date == b.date
        override fun areContentsTheSame(a: EarningsDay, b: EarningsDay) = a == b
    }
}
