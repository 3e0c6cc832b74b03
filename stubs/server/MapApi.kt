// Stand-in replacement for the courier's servers, used for tests and tries: routing (OSRM, Mapbox Directions) and geocoding (Nominatim, Mapbox Geocoding).
package stubserver

import java.net.URLDecoder
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers the map hosts from the seed's gazetteer: a route is straight lines between the given
 * points at a fixed speed, not a path along roads as OSRM and Mapbox give, and a geocoding search
 * finds at most one place, the first gazetteer street in the query, where the real services can
 * list several.
 */
internal fun StubServer.mapApi(host: String, req: RecordedRequest): MockResponse {
    val url = req.requestUrl!!
    val path = url.encodedPath
    val last = url.encodedPathSegments.last()
    return when {
        host == "router.project-osrm.org" && path.startsWith("/route/v1/") -> directions(last)
        host == "api.mapbox.com" && path.startsWith("/directions/v5/") -> { mapboxAuth(url); directions(last) }
        host == "api.mapbox.com" && path.startsWith("/geocoding/v5/mapbox.places/") -> {
            mapboxAuth(url)
            // The app puts the URLEncoder-encoded query in the path, so "+" stands for a space.
            val query = URLDecoder.decode(last.removeSuffix(".json"), "UTF-8")
            val features = geocode(query)?.let { (p, name) ->
                listOf(mapOf("id" to "address.${seed.places.indexOf(p) + 1}", "type" to "Feature", "place_type" to listOf("address"),
                    "text" to p.street, "place_name" to name, "center" to listOf(p.lng, p.lat),
                    "geometry" to mapOf("type" to "Point", "coordinates" to listOf(p.lng, p.lat))))
            }.orEmpty()
            json(200, mapOf("type" to "FeatureCollection", "query" to query.lowercase().split(Regex("[\\s,]+")).filter { it.isNotEmpty() }, "features" to features))
        }
        host == "nominatim.openstreetmap.org" && path == "/search" -> {
            // Nominatim's usage policy turns away requests without a User-Agent.
            if (req.getHeader("User-Agent").isNullOrBlank()) throw HttpError(403, "Requisição sem User-Agent bloqueada.")
            val found = geocode(url.queryParameter("q").orEmpty())?.let { (p, name) ->
                listOf(mapOf("place_id" to seed.places.indexOf(p) + 1, "lat" to p.lat.toString(), "lon" to p.lng.toString(),
                    "display_name" to name, "category" to "highway", "type" to "residential"))
            }.orEmpty()
            json(200, found)
        }
        else -> throw HttpError(404, "Rota não encontrada.")
    }
}

private fun StubServer.mapboxAuth(url: HttpUrl) {
    val token = url.queryParameter("access_token")
    if (token.isNullOrBlank() || token != mapboxToken) throw HttpError(401, "Token do Mapbox inválido.")
}

/** The first gazetteer street named in the query, and the display name with the query's house number. */
private fun StubServer.geocode(query: String): Pair<Place, String>? {
    val q = normalize(query)
    val p = seed.places.firstOrNull { q.contains(normalize(it.street)) } ?: return null
    val number = Regex("\\d+").find(q.substringAfter(normalize(p.street)))?.value
    return p to listOfNotNull(p.street, number, p.neighborhood, p.city, "Brasil").joinToString(", ")
}

/** A route through the "lng,lat;lng,lat..." points with straight legs at SPEED_KMH, in OSRM's shape (which Mapbox shares). */
private fun StubServer.directions(coordinates: String): MockResponse {
    val points = coordinates.split(';').map { pair ->
        pair.split(',').mapNotNull { it.toDoubleOrNull() }.takeIf { it.size == 2 && it[0] in -180.0..180.0 && it[1] in -90.0..90.0 }
            ?: return json(400, mapOf("code" to "InvalidQuery", "message" to "Coordenada inválida: $pair"))
    }
    if (points.size < 2) return json(400, mapOf("code" to "InvalidQuery", "message" to "São necessários pelo menos dois pontos."))
    val legs = points.zipWithNext { a, b ->
        val meters = round(haversineKm(a[1], a[0], b[1], b[0]) * 1000, 1)
        // Steps stay empty even when asked for, unlike OSRM and Mapbox.
        mapOf("distance" to meters, "duration" to round(meters / (SPEED_KMH / 3.6), 1), "summary" to "", "steps" to emptyList<Any>())
    }
    val distance = round(legs.sumOf { it["distance"] as Double }, 1)
    val duration = round(legs.sumOf { it["duration"] as Double }, 1)
    return json(200, mapOf(
        "code" to "Ok",
        "routes" to listOf(mapOf(
            "geometry" to mapOf("type" to "LineString", "coordinates" to points),
            "legs" to legs, "distance" to distance, "duration" to duration, "weight_name" to "routability", "weight" to duration
        )),
        "waypoints" to points.map { mapOf("name" to "", "location" to it, "distance" to 0.0) }
    ))
}
