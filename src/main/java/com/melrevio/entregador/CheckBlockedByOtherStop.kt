package com.melrevio.entregador

import com.melrevio.entregador.model.Order

// True when the order still has a pending stop on the route while a different order's stop is the current one.
internal suspend fun OrderDetailActivity.isBlockedByOtherStop(order: Order): Boolean {
    // A missing route means nothing blocks the order.
    val route = apiService.getCurrentRoute(
        sessionManager.apiToken,
        currentLocation?.latitude,
        currentLocation?.longitude
    ) ?: return false
    val currentStop = route.stops.find { it.id == route.currentStopId }
    val currentOrderId = currentStop?.orderId
    return route.stops.any {
        // With no resolvable current stop, any pending stop of this order counts as blocked.
        it.orderId == order.id && it.isPending && (currentOrderId == null || currentOrderId != order.id)
    }
}
