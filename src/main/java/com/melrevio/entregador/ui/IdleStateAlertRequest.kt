/*
 * Sends an idle alert to the API for the routes screen, with the idle duration, start time, the
 * order's id and customer name when present, and the current coordinates.
 */
package com.melrevio.entregador.ui

import android.location.Location
import com.melrevio.entregador.model.Order

internal class IdleStateAlertRequest(private val fragment: RoutesFragment, private val idleSeconds: Int, private val isoStartedAt: String, private val order: Order?, private val location: Location) {
    suspend fun run() {
        fragment.apiService.routeIdleAlert(fragment.sessionManager.apiToken, idleSeconds, isoStartedAt, order?.id, order?.displayCustomerName, location.latitude, location.longitude, null)
    }
}
