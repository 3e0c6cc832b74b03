// Plain stand-in for MapLibre Android's MapLibre (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
