/*
 * Calls advanceSystemRouteAfterDelivery on the IO dispatcher and returns its nullable Int result.
 */
package com.melrevio.entregador

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun OrderDetailActivity.nextOrderIdAfterDelivery(): Int? = withContext(Dispatchers.IO) {
    advanceSystemRouteAfterDelivery()
}
