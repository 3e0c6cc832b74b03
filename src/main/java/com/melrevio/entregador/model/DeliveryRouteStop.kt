/*
 * One route stop mapped by Gson; derived properties classify its status and format an address.
 */
package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

data class DeliveryRouteStop(
    val id: Int = 0,
    @SerializedName("order_id") val orderId: Int? = null,
    val sequence: Int = 0,
    val status: String = "pending",
    @SerializedName("order_delivery_status") val orderDeliveryStatus: String? = null,
    @SerializedName("is_base") val isBase: Boolean = false,
    val lat: Double? = null,
    val lng: Double? = null,
    val address: String? = null,
    val neighborhood: String? = null,
    val city: String? = null,
    @SerializedName("eta_seconds") val etaSeconds: Int? = null,
    @SerializedName("distance_km") val distanceKm: Double? = null
) {
    /**
     * Any unrecognized status counts as pending; only completed and both cancelled spellings do
     * not.
     */
    val isPending: Boolean
        get() = status !in listOf("completed", "cancelled", "canceled")

    /**
     * False when orderDeliveryStatus is null or holds any value besides the two listed.
     */
    val needsPickup: Boolean
        get() = orderDeliveryStatus in listOf("assigned", "arrived_at_store")

    /**
     * Skips null and blank parts: "Rua A", a blank neighborhood and "X" give "Rua A, X"; with all
     * parts missing it returns an empty string.
     */
    val displayAddress: String
        get() = listOfNotNull(address, neighborhood, city)
            .filter { it.isNotBlank() }
            .joinToString(", ")
}
