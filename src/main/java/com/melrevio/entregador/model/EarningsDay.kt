package com.melrevio.entregador.model

data class EarningsDay(
    val date: String = "",
    val deliveries: Int = 0,
    val totalFees: Double = 0.0,
    val totalDaily: Double = 0.0,
    val totalDriverEarnings: Double = 0.0
)
