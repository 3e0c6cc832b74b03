package com.melrevio.entregador.model

data class GeocodedAddress(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val displayName: String = ""
)
