package com.melrevio.entregador.model

/**
 * Built by ApiService.getConfig from the nested config reply, not read by Gson.
 */
data class DriverConfig(
    val mapboxToken: String = "",
    val appName: String = "",
    val tagline: String = "",
    val storeName: String = "",
    val logoUrl: String = "",
    val colorPrimary: String = "",
    val proofRequired: Boolean = false,
    val intervalMoving: Int = 8,
    val intervalIdle: Int = 25
)
