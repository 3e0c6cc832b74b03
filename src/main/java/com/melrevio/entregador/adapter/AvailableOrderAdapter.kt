/*
 * Shows the orders a driver can accept, one row per order. Rows are matched across list updates by
 * order id. The host calls setLoadingOrder to mark the order being accepted. bind reads that
 * shared loadingOrderId, so only that row's accept button is disabled and relabelled. Taps on the
 * row and on the button go to the two callbacks passed to the constructor.
 */
package com.melrevio.entregador.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melrevio.entregador.databinding.ItemAvailableOrderBinding
import com.melrevio.entregador.model.Order

class AvailableOrderAdapter(
    private val onViewClick: (Order) -> Unit,
    private val onAcceptClick: (Order) -> Unit
) : ListAdapter<Order, AvailableOrderAdapter.ViewHolder>(DiffCallback()) {

    // Controla dual-submit: só um pedido pode estar sendo aceito por vez
    private var loadingOrderId: Int? = null

    /**
     * Pass an order id to mark it as being accepted, or null to clear the mark. Only the previous
     * row and the new row are refreshed. For example, going from 7 to null notifies only order 7's
     * row. An id missing from currentList gives -1, which takeIf drops, so no row is notified.
     */
    fun setLoadingOrder(orderId: Int?) {
        val prev = loadingOrderId
        // The field is assigned before notifying, so the rebinds it triggers read the new value.
        loadingOrderId = orderId
        // Atualiza visual apenas no item afetado
        if (prev != null)
            currentList.indexOfFirst { it.id == prev }.takeIf { it >= 0 }?.let { notifyItemChanged(it) }
        if (orderId != null)
            currentList.indexOfFirst { it.id == orderId }.takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }

    inner class ViewHolder(private val binding: ItemAvailableOrderBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(order: Order) {
            binding.tvOrderNumber.text  = "#${order.id}"
            binding.tvCustomerName.text = order.displayCustomerName
            binding.tvAddress.text      = order.displayAddress
            binding.tvDistance.text     = order.distanciaFormatted
            binding.tvEarning.text      = order.earningFormatted
            binding.tvTotal.text        = order.totalFormatted

            val isThisLoading = loadingOrderId == order.id
            binding.btnAccept.isEnabled = !isThisLoading
            binding.btnAccept.text      = if (isThisLoading) "Aceitando…" else "Aceitar"

            // Holders are recycled, so both listeners are set again on every bind to capture the
            // order now shown.
            binding.btnAccept.setOnClickListener  { onAcceptClick(order) }
            binding.root.setOnClickListener       { onViewClick(order) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemAvailableOrderBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))

    class DiffCallback : DiffUtil.ItemCallback<Order>() {
        // Same id means same row. Any difference under Order's equals rebinds that row.
        override fun areItemsTheSame(oldItem: Order, newItem: Order)    = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: Order, newItem: Order) = oldItem == newItem
    }
}
