package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

data class OrderDropoff(
    @SerializedName("address") val address: String? = null,
    @SerializedName("neighborhood") val neighborhood: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null
)
