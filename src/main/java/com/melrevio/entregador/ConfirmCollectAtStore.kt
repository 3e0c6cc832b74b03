/*
 * Gathers the route's order IDs that still need pickup, adds the given order, and after
 * confirmation marks them all picked_up in one batch.
 */
package com.melrevio.entregador

import com.melrevio.entregador.model.Order
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderDetailActivity.confirmCollectAtStore(order: Order) {
    // A failed fetch or a missing route leaves an empty set, so only the given order is confirmed.
    val routeOrderIds = runCatching {
        withContext(Dispatchers.IO) {
            apiService.getCurrentRoute(sessionManager.apiToken, currentLocation?.latitude, currentLocation?.longitude)
        }
    }.getOrNull()
        ?.stops
        ?.filter { it.needsPickup && it.orderId != null }
        ?.mapNotNull { it.orderId }
        ?.toMutableSet()
        ?: mutableSetOf()

    // The set prevents a duplicate when the order's own stop is already listed.
    routeOrderIds += order.id
    val orderIds = routeOrderIds.toList()
    // The route fetch suspends, so the activity may have finished or switched orders meanwhile,
    // and then no dialog is shown.
    if (isFinishing || currentOrder?.id != order.id) {
        return
    }

    MaterialAlertDialogBuilder(this)
        .setTitle("Cheguei na loja e coletei")
        .setMessage(
            if (orderIds.size > 1) {
                "Confirma que você coletou os ${orderIds.size} pedidos pendentes nessa loja?"
            } else {
                "Confirma que o pedido foi coletado e está com você?"
            }
        )
        .setPositiveButton("Confirmar") { _, _ ->
            viewModel.updateStatusBatch(orderIds, "picked_up", order.id)
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}
