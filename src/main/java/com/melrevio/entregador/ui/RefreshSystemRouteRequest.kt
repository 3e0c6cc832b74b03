/*
 * Asks the API for the current delivery route plan with the session token, sending null
 * coordinates when no location is given.
 */
package com.melrevio.entregador.ui

import android.location.Location
import com.melrevio.entregador.model.DeliveryRoutePlan

internal class RefreshSystemRouteRequest(private val fragment: RoutesFragment, private val location: Location?) {
    suspend fun run(): DeliveryRoutePlan? {
        return fragment.apiService.getCurrentRoute(fragment.sessionManager.apiToken, location?.latitude, location?.longitude)
    }
}
