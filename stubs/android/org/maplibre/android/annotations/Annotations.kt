// Plain stand-in for MapLibre Android's marker annotations (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLng

class Icon(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap): Icon = Icon(bitmap)

    companion object {
        private val instance = IconFactory()

        @JvmStatic
        fun getInstance(context: Context): IconFactory = instance
    }
}

class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var text: String? = null
    internal var image: Icon? = null

    fun position(position: LatLng): MarkerOptions = apply { latLng = position }
    fun title(title: String?): MarkerOptions = apply { text = title }
    fun icon(icon: Icon?): MarkerOptions = apply { image = icon }
}

/** A marker the map keeps; [position] may be moved (the app animates it). */
class Marker internal constructor(options: MarkerOptions) {
    var position: LatLng = options.latLng ?: LatLng(0.0, 0.0)
    val title: String? = options.text
    val icon: Icon? = options.image
}
