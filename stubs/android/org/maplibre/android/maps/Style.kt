// Plain stand-in for MapLibre Android's Style (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/** Keeps the style JSON as given and the sources and layers added to it, in order. */
class Style internal constructor(val json: String) {
    val sources = linkedMapOf<String, Source>()
    val layers = linkedMapOf<String, Layer>()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var json = ""

        fun fromJson(styleJson: String): Builder = apply { json = styleJson }
    }

    fun addSource(source: Source) {
        require(source.id !in sources) { "Source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        require(layer.id !in layers) { "Layer ${layer.id} already exists" }
        layers[layer.id] = layer
    }

    fun getSource(id: String): Source? = sources[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    fun getLayer(id: String): Layer? = layers[id]
}
