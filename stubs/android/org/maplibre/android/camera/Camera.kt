// Plain stand-in for MapLibre Android's camera classes (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.tan

data class CameraPosition(val target: LatLng?, val zoom: Double, val tilt: Double, val bearing: Double) {
    /** As in MapLibre, a value left unset (null target, negative number) keeps the current one. */
    class Builder {
        private var target: LatLng? = null
        private var zoom = -1.0
        private var tilt = -1.0
        private var bearing = -1.0

        fun target(target: LatLng?): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun tilt(tilt: Double): Builder = apply { this.tilt = tilt }
        fun bearing(bearing: Double): Builder = apply { this.bearing = bearing }
        fun build(): CameraPosition = CameraPosition(target, zoom, tilt, bearing)
    }
}

fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition): CameraUpdate = CameraUpdate { map ->
        val current = map.cameraPosition
        CameraPosition(
            position.target ?: current.target,
            if (position.zoom < 0) current.zoom else position.zoom,
            if (position.tilt < 0) current.tilt else position.tilt,
            if (position.bearing < 0) current.bearing else position.bearing
        )
    }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        newCameraPosition(CameraPosition(latLng, zoom, -1.0, -1.0))

    /** Centres the bounds and takes the largest zoom (512 px tiles, Web Mercator) that fits them
     *  inside the view less the map padding and [padding] on each side. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate = CameraUpdate { map ->
        val p = map.padding
        val density = map.density
        val width = (map.width - p[0] - p[2] - 2 * padding) / density
        val height = (map.height - p[1] - p[3] - 2 * padding) / density
        fun y(lat: Double) = ln(tan(PI / 4 + Math.toRadians(lat) / 2))
        val lngFraction = (bounds.longitudeEast - bounds.longitudeWest) / 360.0
        val latFraction = (y(bounds.latitudeNorth) - y(bounds.latitudeSouth)) / (2 * PI)
        val zoom = minOf(log2(width / (512 * lngFraction)), log2(height / (512 * latFraction)))
        newCameraPosition(
            CameraPosition(bounds.center, if (zoom.isNaN()) 0.0 else zoom.coerceIn(0.0, 25.5), -1.0, -1.0)
        ).getCameraPosition(map)
    }
}
