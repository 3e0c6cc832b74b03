package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

data class OrderItem(
    @SerializedName("name") val name: String? = null,
    @SerializedName("quantity") val quantity: Int = 1,
    @SerializedName("note") val note: String? = null
)
