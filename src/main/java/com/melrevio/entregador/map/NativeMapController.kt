/*
 * Shows a delivery driver's position, order pins and a route on a MapLibre MapView, and drives a
 * navigation-style camera. initialize must be called first: it fetches the map asynchronously,
 * loads the style from a bundled asset, then runs the actions queued by runWhenReady before
 * invoking onReady. Each location update passes through resolveNavigationBearing, which smooths a
 * heading kept in navigationBearing, then moves the driver marker and, while following is true,
 * lets followDriver animate a tilted camera. A user drag or an overview fit in showDestinations
 * clears following; recenter and startFollowing set it again.
 */
package com.melrevio.entregador.map

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.content.res.AppCompatResources
import com.melrevio.entregador.R
import org.maplibre.android.annotations.Icon
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.gestures.MoveGestureDetector
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import kotlin.math.abs
import kotlin.math.max

class NativeMapController(
    private val context: Context,
    private val mapView: MapView
) {
    /**
     * Both map and style stay null until initialize's callbacks fire, and runWhenReady runs
     * actions only once both are set.
     */
    private var map: MapLibreMap? = null
    private var style: Style? = null
    private var driverMarker: Marker? = null
    /**
     * Kept so that a newer fix can cancel the glide that is still running.
     */
    private var driverMarkerAnimator: ValueAnimator? = null
    private var storeMarker: Marker? = null
    private var destinationMarker: Marker? = null
    /**
     * Markers from showDestinations, removed and rebuilt on every call.
     */
    private val orderMarkers = mutableListOf<Marker>()
    /**
     * Closures queued before the style loads, run once in insertion order; each captures the
     * arguments of its own call.
     */
    private val pendingReadyActions = mutableListOf<() -> Unit>()
    /**
     * Private copy of the last fix, needed as the previous point for bearing and as the target for
     * recenter.
     */
    private var lastLocation: Location? = null
    /**
     * Smoothed heading in degrees within [0, 360), null until the first usable heading; returned
     * again when a fix yields no heading.
     */
    private var navigationBearing: Double? = null
    private var navigationMode = false
    /**
     * Bottom overlay height in pixels and the fraction of the view height where the driver should
     * sit, both consumed by applyNavigationViewport.
     */
    private var navigationBottomOverlay = 0
    private var navigationAnchorFraction = 0.72f

    /**
     * Cleared by any drag gesture and by showDestinations with fitOverview; only when true do
     * location updates move the camera.
     */
    private var following = true
    var onReady: (() -> Unit)? = null

    fun initialize() {
        mapView.setBackgroundColor(Color.parseColor("#F4F7FA"))
        mapView.getMapAsync { maplibreMap ->
            map = maplibreMap
            configureMap(maplibreMap)
            maplibreMap.setStyle(Style.Builder().fromJson(loadStyleJson())) { loadedStyle ->
                style = loadedStyle
                // Iterates over a copy, then clears, so each queued action runs exactly once;
                // onReady fires only after the queue has been drained.
                pendingReadyActions.toList().forEach { it.invoke() }
                pendingReadyActions.clear()
                onReady?.invoke()
            }
        }
    }

    fun setNavigationViewport(bottomOverlay: Int, anchorFraction: Float = 0.72f) {
        navigationMode = true
        // Negative overlays become 0 and the anchor is clamped, e.g. 0.9 becomes 0.80 and 0.5
        // becomes 0.58.
        navigationBottomOverlay = bottomOverlay.coerceAtLeast(0)
        navigationAnchorFraction = anchorFraction.coerceIn(0.58f, 0.80f)
        // Padding depends on mapView.height, so before layout a one-shot listener waits for the
        // first layout pass and then removes itself.
        if (mapView.isLaidOut && !mapView.isLayoutRequested) {
            applyNavigationViewport()
        } else {
            mapView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    applyNavigationViewport()
                }
            })
        }
    }

    fun updateDriverLocation(
        location: Location,
        forceFollow: Boolean = false
    ) {
        val previousLocation = lastLocation
        // Computed before lastLocation is replaced because it needs the previous fix, and computed
        // outside the queue so that fixes arriving before the map is ready still update the
        // heading in order.
        val preferredBearing = resolveNavigationBearing(
            previous = previousLocation,
            current = location
        )
        lastLocation = Location(location)
        runWhenReady {
            val target = LatLng(location.latitude, location.longitude)
            // The first fix places the marker directly; later fixes glide it from wherever it
            // currently is.
            if (driverMarker == null) {
                driverMarker = map?.addMarker(
                    MarkerOptions()
                        .position(target)
                        .title("Sua posição")
                        .icon(icon(R.drawable.ic_marker_moto, 48, 48))
                )
            } else {
                animateDriverMarkerTo(target)
            }

            // forceFollow moves the camera for this fix only and leaves following unchanged.
            if (following || forceFollow) {
                followDriver(location, preferredBearing)
            }
        }
    }

    private fun animateDriverMarkerTo(target: LatLng) {
        val marker = driverMarker ?: return
        val from = marker.position
        // An unchanged position returns early without cancelling a glide already in progress.
        if (from.latitude == target.latitude && from.longitude == target.longitude) return
        driverMarkerAnimator?.cancel()
        driverMarkerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = DRIVER_MARKER_ANIM_MS
            interpolator = DecelerateInterpolator()
            addUpdateListener { anim ->
                val t = anim.animatedValue as Float
                // Linear interpolation in latitude and longitude; with the decelerate curve most
                // of the distance is covered early, e.g. at t = 0.5 a move from 10.000 to 10.002
                // places the marker at 10.001.
                val lat = from.latitude + (target.latitude - from.latitude) * t
                val lng = from.longitude + (target.longitude - from.longitude) * t
                driverMarker?.position = LatLng(lat, lng)
            }
        }.also { it.start() }
    }

    fun recenter() {
        following = true
        // Reuses the stored smoothed heading instead of computing a new one.
        lastLocation?.let { followDriver(it, navigationBearing) }
    }

    fun startFollowing() {
        following = true
        lastLocation?.let { followDriver(it, navigationBearing) }
    }

    fun showOrderPoints(
        storeLat: Double?,
        storeLng: Double?,
        destinationLat: Double?,
        destinationLng: Double?,
        customerName: String
    ) {
        runWhenReady {
            // Previous pins are always removed first; a store or destination whose coordinates are
            // null is simply not redrawn.
            storeMarker?.let { map?.removeMarker(it) }
            destinationMarker?.let { map?.removeMarker(it) }

            if (storeLat != null && storeLng != null) {
                storeMarker = map?.addMarker(
                    MarkerOptions()
                        .position(LatLng(storeLat, storeLng))
                        .title("Loja")
                        .icon(icon(R.drawable.ic_pin_store, 44, 44))
                )
            }

            if (destinationLat != null && destinationLng != null) {
                destinationMarker = map?.addMarker(
                    MarkerOptions()
                        .position(LatLng(destinationLat, destinationLng))
                        .title(customerName)
                        .icon(icon(R.drawable.ic_pin_destination, 44, 52))
                )
            }
        }
    }

    fun showDestinations(
        destinations: List<Triple<Double, Double, String>>,
        fitOverview: Boolean = true
    ) {
        runWhenReady {
            orderMarkers.forEach { marker -> map?.removeMarker(marker) }
            orderMarkers.clear()
            // Titles are numbered from 1 in list order, e.g. "1. label".
            destinations.forEachIndexed { index, (lat, lng, label) ->
                map?.addMarker(
                    MarkerOptions()
                        .position(LatLng(lat, lng))
                        .title("${index + 1}. $label")
                        .icon(icon(R.drawable.ic_pin_destination, 38, 45))
                )?.let { orderMarkers.add(it) }
            }
            if (fitOverview) {
                following = false
                // The fit includes the driver's last position when one is known, so the overview
                // shows both the driver and every destination.
                fitPoints(destinations.map { LatLng(it.first, it.second) } + listOfNotNull(
                    lastLocation?.let { LatLng(it.latitude, it.longitude) }
                ))
            }
        }
    }

    fun drawRoute(
        coordinates: List<Pair<Double, Double>>,
        color: Int = Color.parseColor("#F97316"),
        fitRoute: Boolean = true
    ) {
        // A line needs at least two points, so shorter lists are ignored without touching the
        // existing route.
        if (coordinates.size < 2) return
        runWhenReady {
            // Input pairs are (lat, lng), while GeoJSON points take longitude first, hence the
            // swap.
            val points = coordinates.map { (lat, lng) -> Point.fromLngLat(lng, lat) }
            val lineString = LineString.fromLngLats(points)
            val currentStyle = style ?: return@runWhenReady
            val source = currentStyle.getSourceAs<GeoJsonSource>(ROUTE_SOURCE)
            // Later calls only replace the geometry, so color takes effect only on the call that
            // first creates the layers.
            if (source != null) {
                source.setGeoJson(lineString)
            } else {
                currentStyle.addSource(GeoJsonSource(ROUTE_SOURCE, lineString))
                // The dark, wider casing is added before the coloured line, so it draws beneath it
                // as an outline.
                currentStyle.addLayer(
                    LineLayer(ROUTE_CASING, ROUTE_SOURCE).withProperties(
                        PropertyFactory.lineColor(Color.parseColor("#172033")),
                        PropertyFactory.lineWidth(9.5f),
                        PropertyFactory.lineOpacity(0.96f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round")
                    )
                )
                currentStyle.addLayer(
                    LineLayer(ROUTE_LAYER, ROUTE_SOURCE).withProperties(
                        PropertyFactory.lineColor(color),
                        PropertyFactory.lineWidth(6f),
                        PropertyFactory.lineOpacity(1f),
                        PropertyFactory.lineCap("round"),
                        PropertyFactory.lineJoin("round")
                    )
                )
            }
            if (fitRoute) {
                fitPoints(coordinates.map { LatLng(it.first, it.second) })
            }
        }
    }

    fun fitPoints(points: List<LatLng>, padding: Int = 120) {
        // Returns silently when the map is not ready; unlike the public draw methods, this call is
        // not queued.
        if (points.isEmpty()) return
        val maplibreMap = map ?: return
        if (points.size == 1) {
            // A single point cannot form bounds, so the camera zooms to 16.5 around it over 700 ms
            // instead.
            maplibreMap.animateCamera(
                CameraUpdateFactory.newLatLngZoom(points.first(), 16.5),
                700
            )
            return
        }

        val builder = LatLngBounds.Builder()
        points.forEach { builder.include(it) }
        maplibreMap.animateCamera(
            CameraUpdateFactory.newLatLngBounds(builder.build(), max(48, padding)),
            850
        )
    }

    private fun configureMap(maplibreMap: MapLibreMap) {
        maplibreMap.uiSettings.isCompassEnabled = false
        maplibreMap.uiSettings.isLogoEnabled = false
        maplibreMap.uiSettings.isAttributionEnabled = true
        maplibreMap.uiSettings.isRotateGesturesEnabled = true
        maplibreMap.uiSettings.isTiltGesturesEnabled = true
        // Only the start of a drag matters: it stops camera following until recenter or
        // startFollowing.
        maplibreMap.addOnMoveListener(object : MapLibreMap.OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
                following = false
            }

            override fun onMove(detector: MoveGestureDetector) = Unit

            override fun onMoveEnd(detector: MoveGestureDetector) = Unit
        })
    }

    private fun resolveNavigationBearing(previous: Location?, current: Location): Double? {
        val movementBearing = previous?.let { prior ->
            val dt = current.time - prior.time
            val movedMeters = prior.distanceTo(current)
            // Because && binds tighter than ||, the accuracy test rejects a fix only when it
            // reports an accuracy worse than 35 m; a gap of zero time or a move under 3.5 m is
            // always rejected.
            if (dt <= 0L || movedMeters < 3.5f || current.accuracy > 35f && current.hasAccuracy()) {
                null
            } else {
                prior.bearingTo(current).toDouble()
            }
        }
        // The GPS heading is used only at 1.4 m/s or faster, where it is less noisy.
        val gpsBearing = current.takeIf { it.hasBearing() && it.speed >= 1.4f }?.bearing?.toDouble()
        val targetBearing = movementBearing ?: gpsBearing ?: return navigationBearing
        val normalized = normalizeBearing(targetBearing)
        val smoothed = navigationBearing?.let { previousBearing ->
            val delta = shortestBearingDelta(previousBearing, normalized)
            // Large turns converge faster. For example, previous 350 and target 10 give delta 20,
            // factor 0.38, result 357.6.
            val factor = if (abs(delta) > 100.0) 0.72 else 0.38
            normalizeBearing(previousBearing + delta * factor)
        } ?: normalized
        navigationBearing = smoothed
        return smoothed
    }

    private fun followDriver(location: Location, courseBearing: Double?) {
        val maplibreMap = map ?: return
        if (navigationMode) {
            // Padding is reapplied on every follow because the view height can change after
            // setNavigationViewport.
            applyNavigationViewport()
        }
        // Without a heading, the camera keeps its current rotation rather than snapping north.
        val bearing = courseBearing ?: maplibreMap.cameraPosition.bearing

        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(location.latitude, location.longitude))
            .zoom(17.2)
            .tilt(48.0)
            .bearing(bearing)
            .build()

        maplibreMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(cameraPosition),
            900
        )
    }

    private fun applyNavigationViewport() {
        val maplibreMap = map ?: return
        val height = mapView.height
        if (height <= 0) return
        val horizontalPadding = (18 * context.resources.displayMetrics.density).toInt()
        val bottomPadding = navigationBottomOverlay
        val safeBottomGap = (56 * context.resources.displayMetrics.density).toInt()
        val driverAnchorY = (height * navigationAnchorFraction).toInt()
        // The driver's screen Y is the anchor, lowered to stay 56 dp above the overlay but never
        // above 48 % of the height.
        val targetDriverY = minOf(driverAnchorY, height - bottomPadding - safeBottomGap)
            .coerceAtLeast((height * 0.48f).toInt())
        // The camera target sits at the centre of the padded area, (top + height − bottom) / 2, so
        // solving for top places the driver at targetDriverY. For example, height 2000, overlay
        // 400, density 2.5 and anchor 0.72 give Y 1440 and top 1280.
        val topPadding = (targetDriverY * 2 - height + bottomPadding).coerceAtLeast(0)
        maplibreMap.setPadding(
            horizontalPadding,
            topPadding,
            horizontalPadding,
            bottomPadding
        )
    }

    /**
     * Queued actions hold their captured arguments, so several calls before readiness replay in
     * the same order.
     */
    private fun runWhenReady(action: () -> Unit) {
        if (map != null && style != null) {
            action()
        } else {
            pendingReadyActions.add(action)
        }
    }

    private fun icon(resourceId: Int, widthDp: Int, heightDp: Int): Icon {
        return IconFactory.getInstance(context).fromBitmap(
            drawableBitmap(resourceId, widthDp, heightDp)
        )
    }

    private fun drawableBitmap(resourceId: Int, widthDp: Int, heightDp: Int): Bitmap {
        // Sizes are in dp converted to pixels, e.g. 48 dp at density 2.0 gives 96 px.
        val density = context.resources.displayMetrics.density
        val width = (widthDp * density).toInt()
        val height = (heightDp * density).toInt()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Throws if the resource cannot be loaded as a drawable.
        val drawable = requireNotNull(AppCompatResources.getDrawable(context, resourceId))
        drawable.setBounds(0, 0, width, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    private fun normalizeBearing(value: Double): Double {
        // Kotlin's % keeps the sign of the dividend, so the extra +360 maps negatives into range,
        // e.g. −30 becomes 330.
        return ((value % 360.0) + 360.0) % 360.0
    }

    private fun shortestBearingDelta(from: Double, to: Double): Double {
        // Signed shortest turn in [−180, 180), e.g. from 350 to 10 gives +20, not −340.
        return ((to - from + 540.0) % 360.0) - 180.0
    }

    private fun loadStyleJson(): String {
        // Reads the whole asset as UTF-8; a missing asset throws out of initialize's map callback.
        return context.assets.open("melrevio_map_style.json").use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        }
    }

    companion object {
        private const val ROUTE_SOURCE = "melrevio-route-source"
        private const val ROUTE_LAYER = "melrevio-route-layer"
        private const val ROUTE_CASING = "melrevio-route-casing"
        /**
         * Glide duration in milliseconds for the driver marker between fixes.
         */
        private const val DRIVER_MARKER_ANIM_MS = 3_200L
    }
}
