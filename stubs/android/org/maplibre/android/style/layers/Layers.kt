// Plain stand-in for MapLibre Android's layers and properties (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

/** Keeps its properties by name ("line-color" to an ARGB Int, "line-width" to a Float, ...). */
abstract class Layer(val id: String) {
    val properties = linkedMapOf<String, Any?>()
}

class LineLayer(id: String, val sourceId: String) : Layer(id) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer =
        apply { values.forEach { properties[it.name] = it.value } }
}

object PropertyFactory {
    @JvmStatic fun lineColor(color: Int) = PropertyValue("line-color", color)
    @JvmStatic fun lineWidth(width: Float) = PropertyValue("line-width", width)
    @JvmStatic fun lineOpacity(opacity: Float) = PropertyValue("line-opacity", opacity)
    @JvmStatic fun lineCap(cap: String) = PropertyValue("line-cap", cap)
    @JvmStatic fun lineJoin(join: String) = PropertyValue("line-join", join)
}
