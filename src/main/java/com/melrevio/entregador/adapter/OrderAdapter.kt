/*
 * Shows orders with a coloured status badge, in one of two layouts chosen once per adapter by
 * showEarningPerOrder. One layout shows the payment label and the driver's fee, with a "Ver
 * pedido" prompt. The other shows distance and order total, with an "Abrir rota" prompt. Rows are
 * matched by order id, and a tap passes the order to onOrderClick.
 */
package com.melrevio.entregador.adapter

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melrevio.entregador.databinding.ItemOrderBinding
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.util.toStatusLabel

class OrderAdapter(
    private val showEarningPerOrder: Boolean = false,
    private val onOrderClick: (Order) -> Unit
) : ListAdapter<Order, OrderAdapter.OrderViewHolder>(OrderDiffCallback()) {

    inner class OrderViewHolder(private val binding: ItemOrderBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(order: Order) {
            binding.tvOrderNumber.text   = "#${order.id}"
            binding.tvCustomerName.text  = order.displayCustomerName
            binding.tvAddress.text       = order.displayAddress
            binding.tvStatus.text        = order.deliveryStatus.toStatusLabel()

            // The mode is fixed at construction, so every row of one adapter uses the same layout.
            // Both branches write all three views, so a recycled holder keeps no text from its
            // last order.
            if (showEarningPerOrder) {
                binding.tvDistance.text      = order.paymentLabel
                binding.tvTotal.text         = "Taxa ${order.earningFormatted}"
                binding.tvActionLabel.text   = "Ver pedido  ›"
            } else {
                binding.tvDistance.text      = order.distanciaFormatted
                binding.tvTotal.text         = order.totalFormatted
                binding.tvActionLabel.text   = "Abrir rota  ›"
            }

            // If the badge background is not a GradientDrawable, the safe cast yields null and the
            // colour is skipped without error.
            val drawable = binding.tvStatus.background as? GradientDrawable
            drawable?.setColor(order.statusColor)

            // The listener is reset on each bind so it captures the order now shown, not the
            // holder's earlier one.
            binding.root.setOnClickListener { onOrderClick(order) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val binding = ItemOrderBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return OrderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class OrderDiffCallback : DiffUtil.ItemCallback<Order>() {
        /**
         * Same id means same row. Contents use Order's equals, so any difference it sees rebinds
         * the row.
         */
        override fun areItemsTheSame(oldItem: Order, newItem: Order) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Order, newItem: Order) = oldItem == newItem
    }
}
