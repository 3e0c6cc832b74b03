package com.melrevio.entregador.ui

import com.melrevio.entregador.model.RouteResult

internal class RouteDirectionsRequest(private val fragment: RoutesFragment, private val points: List<Pair<Double, Double>>) {
    /**
     * Point order is kept; lists shorter than 20 are sent whole.
     */
    suspend fun run(): RouteResult {
        // Only the first 20 points are sent to the directions service
        return fragment.apiService.getDirections(points.take(20), fragment.sessionManager.mapboxToken)
    }
}
