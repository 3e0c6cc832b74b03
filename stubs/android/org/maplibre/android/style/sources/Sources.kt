// Plain stand-in for MapLibre Android's sources (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Geometry

abstract class Source(val id: String)

/** Keeps the last geometry it was given in [geometry]. */
class GeoJsonSource(id: String, geometry: Geometry?) : Source(id) {
    var geometry: Geometry? = geometry
        private set

    fun setGeoJson(geometry: Geometry?) {
        this.geometry = geometry
    }
}
