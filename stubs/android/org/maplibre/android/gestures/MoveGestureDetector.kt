// Plain stand-in for MapLibre's MoveGestureDetector (the real renderer's native code cannot load here); not the real library.
package org.maplibre.android.gestures

import android.content.Context

/** Only a parameter type of MapLibreMap.OnMoveListener here; no gestures are detected. */
class MoveGestureDetector(val context: Context)
