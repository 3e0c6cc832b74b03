// Plain stand-in for MapLibre Android's MapLibreMap (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.geometry.LatLng

class UiSettings {
    var isCompassEnabled = true
    var isLogoEnabled = true
    var isAttributionEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}

/** Keeps markers, style, camera, padding and move listeners; camera updates apply at once. */
class MapLibreMap internal constructor(private val view: MapView) {
    interface OnMoveListener {
        fun onMoveBegin(detector: MoveGestureDetector)
        fun onMove(detector: MoveGestureDetector)
        fun onMoveEnd(detector: MoveGestureDetector)
    }

    val uiSettings = UiSettings()
    val markers = mutableListOf<Marker>()
    val onMoveListeners = mutableListOf<OnMoveListener>()
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0)
        private set

    /** left, top, right, bottom in pixels. */
    var padding = IntArray(4)
        private set

    internal val width get() = view.width
    internal val height get() = view.height
    internal val density get() = view.resources.displayMetrics.density

    fun addOnMoveListener(listener: OnMoveListener) {
        onMoveListeners.add(listener)
    }

    fun addMarker(options: MarkerOptions): Marker = Marker(options).also { markers.add(it) }

    fun removeMarker(marker: Marker) {
        markers.remove(marker)
    }

    /** The style loads on the main looper, as the real one loads asynchronously. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        Handler(Looper.getMainLooper()).post {
            val loaded = Style(builder.json)
            style = loaded
            callback.onStyleLoaded(loaded)
        }
    }

    fun animateCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = update.getCameraPosition(this)
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        padding = intArrayOf(left, top, right, bottom)
    }
}
