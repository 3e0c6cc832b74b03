// Plain stand-in for MapLibre Android's LatLng / LatLngBounds (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double
) {
    val center: LatLng
        get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(latLng: LatLng): Builder = apply { points.add(latLng) }

        fun build(): LatLngBounds {
            check(points.size >= 2) { "Cannot create a LatLngBounds from less than 2 points" }
            return LatLngBounds(
                points.maxOf { it.latitude }, points.maxOf { it.longitude },
                points.minOf { it.latitude }, points.minOf { it.longitude }
            )
        }
    }
}
