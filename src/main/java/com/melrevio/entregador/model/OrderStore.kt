package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

data class OrderStore(
    @SerializedName("name") val name: String? = null,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null
)
