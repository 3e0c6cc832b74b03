/*
 * Extracts an address from pasted order text through the routes fragment, geocodes it, and then
 * stores the earning with the order details and the raw text. The geocoded address feeds the store
 * call, so the two steps run in this order.
 */
package com.melrevio.entregador.ui

import com.melrevio.entregador.model.GeocodedAddress
import com.google.gson.JsonObject

internal class SaveIfoodStopRequest(
    private val fragment: RoutesFragment,
    private val rawInput: String,
    private val reference: String,
    private val customer: String,
    private val payment: String,
    private val pickedUp: Boolean
) {
    suspend fun run(): Pair<GeocodedAddress, JsonObject> {
        val addressText = fragment.extractAddress(rawInput)
        val address = fragment.apiService.geocodeAddress(addressText, fragment.sessionManager.mapboxToken)
        val response = fragment.apiService.storeIfoodEarning(
            fragment.sessionManager.apiToken,
            reference,
            address,
            customer.ifBlank { "Cliente iFood" },
            payment,
            pickedUp,
            rawInput
        )
        return address to response
    }
}
