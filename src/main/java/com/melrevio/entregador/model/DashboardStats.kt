/*
 * Immutable bundle of earnings, delivery counts, online minutes and a shift flag; every field
 * defaults to zero or false.
 */
package com.melrevio.entregador.model

data class DashboardStats(
    val todayEarnings: Double = 0.0,
    val todayDeliveries: Int = 0,
    val todayOnlineMinutes: Int = 0,
    val weekEarnings: Double = 0.0,
    val monthEarnings: Double = 0.0,
    val totalDeliveries: Int = 0,
    val totalDays: Int = 0,
    val openShift: Boolean = false
)
