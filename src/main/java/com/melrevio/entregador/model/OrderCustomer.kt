package com.melrevio.entregador.model

import com.google.gson.annotations.SerializedName

data class OrderCustomer(
    @SerializedName("name") val name: String? = null,
    @SerializedName("phone") val phone: String? = null,
    @SerializedName("ifood_phone_masked") val ifoodPhoneMasked: String? = null,
    @SerializedName("ifood_display_id") val ifoodDisplayId: String? = null,
    @SerializedName("ifood_localizer") val ifoodLocalizer: String? = null
)
