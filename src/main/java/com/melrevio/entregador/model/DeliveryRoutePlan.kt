/*
 * Route plan deserialized by Gson, holding its list of stops.
 */
package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

data class DeliveryRoutePlan(
    val id: Int = 0,
    val status: String = "",
    @SerializedName("current_stop_id") val currentStopId: Int? = null,
    val stops: List<DeliveryRouteStop> = emptyList()
) {
    /**
     * Recomputed on every access: non-pending stops are dropped and the rest are sorted by
     * ascending sequence.
     */
    val pendingStops: List<DeliveryRouteStop>
        get() = stops.filter { it.isPending }.sortedBy { it.sequence }
}
