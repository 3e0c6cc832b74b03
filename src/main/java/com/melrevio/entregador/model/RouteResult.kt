package com.melrevio.entregador.model

/**
 * Points are (lat, lng) pairs, in route order.
 */
data class RouteResult(
    val coordinates: List<Pair<Double, Double>> = emptyList(),
    val distanceMeters: Double = 0.0,
    val durationSeconds: Double = 0.0
)
