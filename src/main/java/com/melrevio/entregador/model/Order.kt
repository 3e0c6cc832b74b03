/*
 * Maps one delivery order from the API through Gson and exposes read-only display values derived
 * from its raw fields. The customer name, phone, address and earning getters each fall back
 * through several fields in a fixed order. Status colour, next status and the action label are all
 * chosen from the deliveryStatus string. Only items and proofUploaded are mutable; proofUploaded
 * is transient, so Gson neither reads nor writes it.
 */
package com.melrevio.entregador.model

import android.graphics.Color
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use, and
 * JSON keys that are absent keep these defaults.
 */
data class Order(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("delivery_status") val deliveryStatus: String = "",
    @SerializedName("payment_status") val paymentStatus: String = "",
    @SerializedName("payment_method") val paymentMethod: String? = null,
    @SerializedName("cash_collected_amount") val cashCollectedAmount: Double? = null,
    @SerializedName("total") val total: Double = 0.0,
    @SerializedName("driver_earning_amount") val driverEarningAmount: Double? = null,
    @SerializedName("delivery_fee_amount") val deliveryFeeAmount: Double? = null,
    @SerializedName("expected_earning") val expectedEarning: Double? = null,
    @SerializedName("delivery_distance_km") val deliveryDistanceKm: Double? = null,
    @SerializedName("delivery_notes") val deliveryNotes: String? = null,

    @SerializedName("customer_name") val customerName: String? = null,

    @SerializedName("delivery_dropoff") val deliveryDropoff: OrderDropoff? = null,
    @SerializedName("store") val store: OrderStore? = null,
    @SerializedName("customer") val customer: OrderCustomer? = null,

    @SerializedName("delivery_assigned_at") val deliveryAssignedAt: String? = null,
    @SerializedName("delivered_at") val deliveredAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("is_ifood") val isIfood: Boolean = false,

    var items: List<OrderItem> = emptyList(),

    @Transient var proofUploaded: Boolean = false
) {
    /**
     * Prefers the nested customer's name, then the flat customerName, and uses "Cliente" only when
     * both are null or blank.
     */
    val displayCustomerName: String
        get() = when {
            // Se customer não é nulo e name não é vazio/branco, use ele
            !customer?.name.isNullOrBlank() -> customer!!.name!!
            // Senão, se customerName não é vazio/branco, use ele
            !customerName.isNullOrBlank() -> customerName
            // Caso contrário, "Cliente"
            else -> "Cliente"
        }

    val displayPhone: String
        get() {
            // A real phone wins over the masked iFood one, and an empty string is returned when
            // neither is present.
            val phone = customer?.phone
            if (!phone.isNullOrBlank()) return phone

            val maskedPhone = customer?.ifoodPhoneMasked
            if (!maskedPhone.isNullOrBlank()) return maskedPhone

            return ""
        }

    /**
     * Each part is added only when non-blank, so address "Rua A" with city "X" gives "Rua A - X",
     * while a blank address with neighborhood "Centro" gives ", Centro" because trim removes only
     * whitespace.
     */
    val displayAddress: String
        get() {
            return deliveryDropoff?.let {
                buildString {
                    if (!it.address.isNullOrBlank()) append(it.address)
                    if (!it.neighborhood.isNullOrBlank()) append(", ${it.neighborhood}")
                    if (!it.city.isNullOrBlank()) append(" - ${it.city}")
                }.trim().takeIf { address -> address.isNotBlank() } // Aplicar trim e verificar se não está em branco
            } ?: "Endereço não informado"
        }

    val displayLat: Double?
        get() = deliveryDropoff?.lat

    val displayLng: Double?
        get() = deliveryDropoff?.lng

    /**
     * Both spellings of canceled share red, and any unlisted status gets grey.
     */
    val statusColor: Int
        get() = when (deliveryStatus) {
            "assigned" -> Color.parseColor("#2196F3")
            "picked_up" -> Color.parseColor("#FF9800")
            "delivered" -> Color.parseColor("#4CAF50")
            "canceled", "cancelled" -> Color.parseColor("#F44336")
            "arrived_at_store" -> Color.parseColor("#9C27B0")
            "pending" -> Color.parseColor("#FFA500")
            else -> Color.parseColor("#757575")
        }

    /**
     * arrived_at_store skips straight to picked_up, and delivered or any other status returns
     * null, meaning no further step.
     */
    val nextStatus: String?
        get() = when (deliveryStatus) {
            "assigned" -> "picked_up"
            "picked_up" -> "delivered"
            "arrived_at_store" -> "picked_up"
            else -> null
        }

    /**
     * Keys match nextStatus, so a label exists exactly when a next status does.
     */
    val nextStatusLabel: String?
        get() = when (deliveryStatus) {
            "assigned" -> "Cheguei na loja e coletei"
            "arrived_at_store" -> "Cheguei na loja e coletei"
            "picked_up" -> "Confirmar Entrega"
            else -> null
        }

    val totalFormatted: String get() = "R$ %.2f".format(total)

    val distanciaFormatted: String
        get() {
            val km = deliveryDistanceKm ?: return "--"
            // 0.456 km becomes "456 m" because toInt truncates, and 2.34 km becomes "2.3 km";
            // format uses the default locale, so the separator may be a comma.
            return if (km < 1.0) "${(km * 1000).toInt()} m" else "%.1f km".format(km)
        }

    val earningFormatted: String
        get() {
            // The actual earning is preferred, then the expected earning, then the delivery fee;
            // earningValue uses the same order but falls back to 0.0.
            val earning = driverEarningAmount ?: expectedEarning ?: deliveryFeeAmount
            return if (earning != null) "R$ %.2f".format(earning) else "--"
        }

    val earningValue: Double get() = driverEarningAmount ?: expectedEarning ?: deliveryFeeAmount ?: 0.0

    val isPaid: Boolean get() = paymentStatus.equals("paid", ignoreCase = true)

    val paymentLabel: String
        get() {
            if (isPaid) return "Pago pelo app"
            // A paid status overrides the method, and a null or unknown method yields "Cobrar na
            // entrega".
            return when (paymentMethod?.lowercase()) {
                "credit_card" -> "Cartão na entrega"
                "debit_card" -> "Débito na entrega"
                "pix" -> "Pix na entrega"
                "cash" -> "Dinheiro na entrega"
                else -> "Cobrar na entrega"
            }
        }
}
