/*
 * Fetches directions for the coordinate points, with exact duplicates removed, using the session's
 * Mapbox token.
 */
package com.melrevio.entregador

import com.melrevio.entregador.model.RouteResult

internal suspend fun OrderDetailActivity.calculateRouteDirections(points: List<Pair<Double, Double>>): RouteResult {
    return apiService.getDirections(points.distinct(), sessionManager.mapboxToken)
}
