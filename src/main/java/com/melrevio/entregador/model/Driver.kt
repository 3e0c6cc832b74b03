package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

data class Driver(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("vehicle") val vehicle: String? = null,
    @SerializedName("plate") val plate: String? = null
)
