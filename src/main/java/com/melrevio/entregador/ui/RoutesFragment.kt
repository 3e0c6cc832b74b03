/*
 * Shows the driver's active deliveries on a map, puts them in a visiting order and keeps the
 * route's time and distance up to date. Order lists from the shared view model go through
 * handleOrdersChanged into renderMap, and a changed list also forces a fetch of the system route.
 * Location fixes update currentLocation and drive a throttled system-route refresh, a throttled
 * directions request and the idle-stop check. renderMap and calculateRoute build the same stop
 * sequence: system stops first, then orders the system has not placed, then stops typed into the
 * add-stop dialog. Network work runs on the IO dispatcher, and each result checks _binding first
 * because the view may be gone when it returns.
 */
package com.melrevio.entregador.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.melrevio.entregador.DashboardActivity
import com.melrevio.entregador.databinding.DialogIfoodRouteBinding
import com.melrevio.entregador.databinding.FragmentRoutesBinding
import com.melrevio.entregador.map.NativeMapController
import com.melrevio.entregador.model.DeliveryRoutePlan
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.snack
import com.melrevio.entregador.viewmodel.DashboardViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre

class RoutesFragment : Fragment() {

    private var _binding: FragmentRoutesBinding? = null
    /**
     * Throws once onDestroyView has cleared _binding, so coroutine callbacks check _binding
     * directly instead of using this getter.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: DashboardViewModel
    private lateinit var mapController: NativeMapController
    /**
     * Internal rather than private, so other code in the module can reach them. Both are set in
     * onViewCreated and throw if read before that.
     */
    internal lateinit var sessionManager: SessionManager
    internal lateinit var apiService: ApiService
    /**
     * Starts empty, and an empty order list also joins to an empty string, so a first Empty state
     * does not count as a change and forces no system-route fetch.
     */
    private var ordersSignature: String = ""
    /**
     * Cancelled before each new directions request, so only the latest request can write the route
     * metric.
     */
    private var routeJob: Job? = null
    /**
     * Keeps startLocationUpdates from registering the callback twice. onStop and onDestroyView
     * reset it so onResume can register again.
     */
    private var locationUpdatesStarted = false

    private var activeOrders: List<Order> = emptyList()
    /**
     * Each entry is latitude, longitude and label. This list is only appended to, it is held in
     * memory for this fragment instance, and it always comes last in both the map and the route.
     */
    private val externalStops = mutableListOf<Triple<Double, Double, String>>()


    /**
     * Stays null until the first successful fetch. While it is null, ordering falls back to
     * proximity only.
     */
    private var systemRoute: DeliveryRoutePlan? = null
    private var systemRouteJob: Job? = null
    /**
     * Set when a fetch starts, not when it succeeds, so a failed fetch also waits out the 30 s
     * throttle.
     */
    private var lastSystemRouteRefreshAt: Long = 0L

    /**
     * Orders without display coordinates are dropped. The rest first follow the system route's
     * pendingStops, matched by order id. A stop whose order is not active is skipped, and a
     * repeated id matches nothing the second time because the order was already removed. The
     * leftovers are chained greedily by straight-line distance. Example: from the start point, B
     * is 1 km away and C is 3 km away, so B comes next, then C is measured from B.
     */
    private fun optimizedOrders(): List<Order> {
        val pending = activeOrders.filter { it.displayLat != null && it.displayLng != null }.toMutableList()
        val result = mutableListOf<Order>()
        val systemSequence = systemRoute?.pendingStops.orEmpty()

        systemSequence.forEach { stop ->
            pending.firstOrNull { it.id == stop.orderId }?.let { order ->
                pending.remove(order)
                result.add(order)
            }
        }

        if (pending.isEmpty()) return result

        // The start point is the GPS fix, else the last order placed by the system sequence, else
        // the first leftover order's store, else that order itself.
        var lat = currentLocation?.latitude
            ?: result.lastOrNull()?.displayLat
            ?: pending.firstOrNull()?.store?.lat
            ?: pending.firstOrNull()?.displayLat ?: return result
        var lng = currentLocation?.longitude
            ?: result.lastOrNull()?.displayLng
            ?: pending.firstOrNull()?.store?.lng
            ?: pending.firstOrNull()?.displayLng ?: return result

        while (pending.isNotEmpty()) {
            // Picks the closest leftover order each round, which makes the loop quadratic in the
            // number of orders. It measures the great-circle distance, not the road distance.
            val next = pending.minByOrNull { haversine(lat, lng, it.displayLat!!, it.displayLng!!) } ?: break
            pending.remove(next)
            result.add(next)
            lat = next.displayLat!!
            lng = next.displayLng!!
        }
        return result
    }

    private fun handleOrdersChanged() {
        // The signature changes only when ids, their order or a deliveryStatus change. Then the
        // system route is also fetched past its 30 s throttle; every change redraws at once.
        val orderSignature = activeOrders.joinToString("|") { "${it.id}:${it.deliveryStatus}" }
        val changed = orderSignature != ordersSignature
        ordersSignature = orderSignature
        if (changed) refreshSystemRoute(force = true)
        renderMap()
    }

    private fun refreshSystemRoute(force: Boolean = false) {
        // Does nothing without a view or without a non-blank API token.
        if (_binding == null || sessionManager.getApiToken().isNullOrBlank()) return
        val now = System.currentTimeMillis()
        // Example: last refresh at 80_000 ms and now at 100_000 ms is 20 s, so an unforced call
        // returns here.
        if (!force && now - lastSystemRouteRefreshAt < 30_000) return
        // A fetch that is still running blocks even a forced call, so that call is dropped rather
        // than queued.
        if (systemRouteJob?.isActive == true) return
        lastSystemRouteRefreshAt = now
        // Captured before launching, so the request uses the fix current at call time even if
        // newer fixes arrive during the fetch.
        val location = currentLocation
        systemRouteJob = viewLifecycleOwner.lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { RefreshSystemRouteRequest(this@RoutesFragment, location).run() } }
                .onSuccess {
                    if (_binding == null) return@onSuccess
                    systemRoute = it
                    renderMap()
                    // Forced, because renderMap's own unforced calculateRoute may be inside the 16
                    // s throttle and the route line should follow the new sequence. On failure the
                    // previous systemRoute is kept and only redrawn.
                    calculateRoute(force = true)
                }
                .onFailure { if (_binding != null) renderMap() }
        }
    }

    /**
     * Null until the first fix. While it is null, calculateRoute returns early and renderMap asks
     * the map to fit all stops.
     */
    private var currentLocation: Location? = null

    // Reporta parada prolongada: 5 minutos dentro de um raio de 30 m com entregas ativas
    private fun checkIdleState(loc: Location) {
        // With no active orders, idle tracking resets, so time spent without deliveries never
        // counts.
        if (activeOrders.isEmpty()) { idleStartedAtMs = null; idleStartLocation = null; return }
        // Distance is measured from the anchor fix, not the previous fix, so slow drift adds up
        // until it passes 30 m and restarts the timer at the new spot.
        if (idleStartLocation == null || idleStartLocation!!.distanceTo(loc) > 30f) {
            idleStartLocation = loc; idleStartedAtMs = System.currentTimeMillis(); return
        }
        val startMs = idleStartedAtMs ?: return
        val idleSeconds = ((System.currentTimeMillis() - startMs) / 1000).toInt()
        // The start is not reset after an alert, so every later fix within 30 m launches another
        // alert. Example: start 0 ms and now 310_000 ms gives 310 s, which is at least 300, so an
        // alert is sent.
        if (idleSeconds < 300) return
        // The first stop of the current sequence. It is null when no order has coordinates.
        val order = optimizedOrders().firstOrNull()
        // Formatted in the device's default time zone, with no offset in the text.
        val startedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(startMs))
        // The launched request's result is not used.
        viewLifecycleOwner.lifecycleScope.launch { withContext(Dispatchers.IO) { IdleStateAlertRequest(this@RoutesFragment, idleSeconds, startedAt, order, loc).run() } }
    }
    private var idleStartLocation: Location? = null
    private var idleStartedAtMs: Long? = null
    private lateinit var fusedLocation: FusedLocationProviderClient
    private var lastRouteCalculationAt = 0L

    private val locationCallback = object : LocationCallback() {
        // Delivered on the activity's main looper, as requested in startLocationUpdates, so it may
        // touch views and fields directly.
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { location ->
                val centerOnDriver = currentLocation == null
                currentLocation = location

                if (::mapController.isInitialized) {
                    mapController.updateDriverLocation(location, centerOnDriver)
                }

                refreshSystemRoute(force = false)
                calculateRoute(force = false)
                checkIdleState(location)
            }
        }
    }

    /**
     * Registered as a field initializer, because the Activity Result API needs registration before
     * the fragment is created. Any one granted permission is enough, since coarse location alone
     * also works.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) {
            startLocationUpdates()
        } else {
            binding.root.snack("Sem localização, a ordem dos destinos será apenas aproximada.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialized before the layout that holds the map view is inflated in
        // onCreateView.
        MapLibre.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRoutesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every later lifecycle callback below forwards to the map view in the same way.
        binding.mapView.onCreate(savedInstanceState)
        sessionManager = SessionManager(requireContext())
        viewModel = ViewModelProvider(requireActivity())[DashboardViewModel::class.java]
        // The client used by this fragment's ApiService: 30 s to connect, 45 s to read.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .build()
        apiService = ApiService(okHttpClient)
        fusedLocation = LocationServices.getFusedLocationProviderClient(requireContext())

        mapController = NativeMapController(requireContext(), binding.mapView).also { controller ->
            controller.onReady = { renderMap() }
            controller.initialize()
        }

        // The bottom overlay is the card height plus 28 dp. Example: a 300 px card at density 2.0
        // gives 300 + 56 = 356 px.
        val applyNavigationViewport = Runnable {
            if (::mapController.isInitialized) {
                mapController.setNavigationViewport(
                    bottomOverlay = binding.routeSummaryCard.height + dp(28),
                    anchorFraction = 0.72f,
                )
                currentLocation?.let { mapController.updateDriverLocation(it, forceFollow = true) }
            }
        }
        // If the card already has its final size, the viewport is applied now. Otherwise a
        // one-shot listener waits for the first layout and removes itself before applying.
        if (binding.routeSummaryCard.isLaidOut && !binding.routeSummaryCard.isLayoutRequested) {
            applyNavigationViewport.run()
        } else {
            binding.routeSummaryCard.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    applyNavigationViewport.run()
                }
            })
        }

        binding.btnRecenter.setOnClickListener { mapController.recenter() }
        binding.btnStartRoute.setOnClickListener {
            // Only real orders can be picked, so stops from the add-stop dialog are never opened
            // here.
            val firstOrder = optimizedOrders().firstOrNull()
            val dashboard = activity as? DashboardActivity
            if (firstOrder != null && dashboard != null) {
                dashboard.openOrderDetail(firstOrder.id)
                return@setOnClickListener
            }
            binding.root.snack("Nenhuma entrega ativa para iniciar.")
        }

        binding.btnAddIfood.setOnClickListener {
            showIfoodDialog()
        }

        // Only Success and Empty replace the list. Any other state leaves the last orders on the
        // map.
        viewModel.uiState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is DashboardViewModel.UiState.Success -> {
                    activeOrders = state.orders
                    handleOrdersChanged()
                }
                is DashboardViewModel.UiState.Empty -> {
                    activeOrders = emptyList()
                    handleOrdersChanged()
                }
                else -> Unit
            }
        }

        requestLocation()
        viewModel.loadActiveOrders()
    }

    private fun requestLocation() {
        if (hasLocationPermission()) {
            startLocationUpdates()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Safe to call repeatedly: onResume and the permission result both call it.
        if (!hasLocationPermission() || locationUpdatesStarted) return

        locationUpdatesStarted = true
        // The last known fix gives a position at once, before the first streamed update arrives.
        fusedLocation.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                currentLocation = location
                mapController.updateDriverLocation(location, forceFollow = true)
                refreshSystemRoute(force = true)
                calculateRoute()
            }
        }

        // Asks for a high-accuracy fix about every 8 s, and never more often than every 4 s.
        val request = LocationRequest
            .Builder(Priority.PRIORITY_HIGH_ACCURACY, 8_000)
            .setMinUpdateIntervalMillis(4_000)
            .build()

        fusedLocation.requestLocationUpdates(
            request,
            locationCallback,
            requireActivity().mainLooper,
        )
    }

    /**
     * Either permission is enough.
     */
    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
    }

    private fun renderMap() {
        if (_binding == null || !::mapController.isInitialized) return

        val orders = optimizedOrders()

        // Paradas pendentes na ordem da rota do sistema
        val ordersById = activeOrders.associateBy { it.id }
        // A labelled stop may have no matching order, for example a base stop, so the map can show
        // stops that the start button cannot open.
        val routeStops: List<Triple<Double, Double, String>> = systemRoute?.pendingStops.orEmpty()
            .mapNotNull { stop ->
                val lat = stop.lat ?: return@mapNotNull null
                val lng = stop.lng ?: return@mapNotNull null
                val order = stop.orderId?.let { ordersById[it] }
                // The label is the matching order's customer name, else a non-blank address, else
                // a fixed base or next-stop label.
                val name = order?.displayCustomerName ?: stop.displayAddress?.takeIf { it.isNotBlank() }
                    ?: if (stop.isBase) "Base da loja" else "Próxima parada"
                Triple(lat, lng, name)
            }

        // Pedidos que não estão na rota do sistema ainda
        val assignedIds = systemRoute?.pendingStops.orEmpty().mapNotNull { it.orderId }.toSet()
        // Uses optimizedOrders, so orders the system has not placed keep their proximity order.
        val remainingOrders = orders.filter { it.id !in assignedIds }
        val remainingStops = remainingOrders.mapNotNull { order ->
            val lat = order.displayLat ?: return@mapNotNull null
            val lng = order.displayLng ?: return@mapNotNull null
            Triple(lat, lng, order.displayCustomerName)
        }

        val allStops = routeStops + remainingStops + externalStops
        // Fits the overview only while there is no fix yet. After that the driver marker is
        // updated instead.
        mapController.showDestinations(allStops, fitOverview = currentLocation == null)
        currentLocation?.let { mapController.updateDriverLocation(it) }

        // The count includes system stops without orders and dialog stops, while the start button
        // depends only on real orders.
        val count = allStops.size
        binding.tvRouteTitle.text = when (count) {
            0 -> "Rota livre"
            1 -> "1 destino na rota"
            else -> "$count destinos otimizados"
        }
        binding.tvRouteSubtitle.text = when {
            count == 0 -> "Quando uma entrega for aceita, ela aparece aqui automaticamente."
            systemRoute != null -> "Sequência inteligente sincronizada com o sistema Pedit."
            else -> "Sequência provisória por proximidade enquanto o sistema sincroniza."
        }
        binding.btnStartRoute.isEnabled = orders.isNotEmpty()

        // Unforced, so frequent re-renders share the 16 s throttle.
        calculateRoute()
    }

    /**
     * The point list is the driver, then system stops, then orders the system has not placed, then
     * dialog stops. Example: a last request 10 s ago means an unforced call returns on the next
     * lines.
     */
    private fun calculateRoute(force: Boolean = false) {
        val location = currentLocation ?: return

        val now = System.currentTimeMillis()
        if (!force && now - lastRouteCalculationAt < 16_000) return

        // Sequência vinda da rota do sistema
        val routeStops = systemRoute?.pendingStops.orEmpty()
            .mapNotNull { stop -> val lat = stop.lat ?: return@mapNotNull null; val lng = stop.lng ?: return@mapNotNull null; lat to lng }

        val assignedOrderIds = systemRoute?.pendingStops.orEmpty().mapNotNull { it.orderId }.toSet()
        val unassignedStops = optimizedOrders()
            .filter { it.id !in assignedOrderIds }
            .mapNotNull { order -> val lat = order.displayLat ?: return@mapNotNull null; val lng = order.displayLng ?: return@mapNotNull null; lat to lng }

        // Ponto inicial = posição atual do motorista
        val ordered = buildList {
            add(location.latitude to location.longitude)
            addAll(routeStops)
            addAll(unassignedStops)
        }
        val allPoints = ordered + externalStops.map { it.first to it.second }

        // Fewer than two points means only the driver's own position, so there is nothing to
        // route.
        if (allPoints.size < 2) {
            binding.tvRouteMetric.text = "Você está sem destinos"
            binding.progressBar.visibility = View.GONE
            return
        }

        // Stamped only when a request is actually launched, so the early returns above do not
        // restart the throttle.
        lastRouteCalculationAt = now
        binding.progressBar.visibility = View.VISIBLE

        routeJob?.cancel()
        routeJob = viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { RouteDirectionsRequest(this@RoutesFragment, allPoints).run() }
            }.onSuccess { result ->
                if (_binding == null) return@onSuccess
                mapController.drawRoute(result.coordinates, fitRoute = false)

                val km = result.distanceMeters / 1000.0
                // Minutes are truncated but at least 1. Example: 150 s gives 2 min, and 1800 m is
                // shown as 1,8 km in the pt-BR format.
                val min = (result.durationSeconds / 60.0).toInt().coerceAtLeast(1)
                binding.tvRouteMetric.text = String.format(Locale("pt", "BR"), "%d min  •  %.1f km", min, km)
            }.onFailure {
                if (_binding != null && it !is CancellationException) {
                    binding.tvRouteMetric.text = "Rota visual — conexão necessária para o tempo"
                }
            }

            // Runs after success or failure, so the spinner never stays on.
            if (_binding != null) {
                binding.progressBar.visibility = View.GONE
            }
        }
    }

    private fun showIfoodDialog() {
        val dialogBinding = DialogIfoodRouteBinding.inflate(layoutInflater)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Adicionar entrega iFood")
            .setView(dialogBinding.root)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Calcular e adicionar", null)
            .create()

        dialog.setOnShowListener {
            // The listener is set after show, replacing the dialog's default auto-dismiss, so
            // validation errors keep the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val reference = dialogBinding.etReference.text?.toString()?.trim().orEmpty()
                val rawInput = dialogBinding.etAddress.text?.toString()?.trim().orEmpty()

                dialogBinding.tilReference.error = if (reference.isBlank()) "Informe o número do pedido" else null
                dialogBinding.tilAddress.error = if (rawInput.isBlank()) "Informe o endereço completo" else null
                if (reference.isBlank() || rawInput.isBlank()) return@setOnClickListener

                // Disabled against double submits. The failure path turns it back on.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                val normalizedReference = reference.ifBlank { "ifood-${UUID.randomUUID()}" }
                val customer = dialogBinding.etCustomer.text?.toString()?.trim().orEmpty()
                val payment = dialogBinding.etPayment.text?.toString()?.trim().orEmpty()
                saveIfoodStop(
                    reference = normalizedReference,
                    rawInput = rawInput,
                    customer = customer,
                    payment = payment,
                    pickedUp = dialogBinding.checkPickedUp.isChecked,
                    dialog = dialog,
                )
            }
        }
        dialog.show()
    }

    /**
     * On success the typed stop is added to the map, the fee from the response is shown (0.0 when
     * missing) in Brazilian currency, the dialog closes and the stats are reloaded.
     */
    private fun saveIfoodStop(
        reference: String,
        rawInput: String,
        customer: String,
        payment: String,
        pickedUp: Boolean,
        dialog: AlertDialog,
    ) {
        binding.progressBar.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Only the extracted street line is geocoded, while the full raw text is
                    // logged.
                    // Both calls share one block: if geocoding fails nothing is logged, and if
                    // logging fails no stop is added.
                    SaveIfoodStopRequest(this@RoutesFragment, rawInput, reference, customer, payment, pickedUp).run()
                }
            }.onSuccess { (address, payload) ->
                val item = Triple(
                    address.latitude,
                    address.longitude,
                    customer.ifBlank { "iFood #$reference" },
                )
                externalStops += item
                val fee = payload.get("fee_amount")?.asDouble ?: 0.0
                val feeLabel = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(fee)
                binding.root.snack("Entrega iFood adicionada • taxa $feeLabel")
                dialog.dismiss()
                renderMap()
                viewModel.loadDashboardStats()
            }.onFailure { error ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                if (_binding != null) binding.root.snack(error.message ?: "Não foi possível adicionar a entrega iFood.")
            }
            if (_binding != null) binding.progressBar.visibility = View.GONE
        }
    }

    /**
     * Returns the first trimmed, non-blank line that starts with a street prefix, compared in
     * lowercase, and otherwise the whole raw text. Example: "Pedido 123\nRua das Flores,
     * 10\nCentro" gives "Rua das Flores, 10".
     */
    internal fun extractAddress(raw: String): String {
        val lines = raw.lines().map { it.trim() }.filter { it.isNotBlank() }
        return lines.firstOrNull { line ->
            val normalized = line.lowercase(Locale.getDefault())
            normalized.startsWith("rua ") ||
                normalized.startsWith("r. ") ||
                normalized.startsWith("avenida ") ||
                normalized.startsWith("av. ") ||
                normalized.startsWith("rodovia ") ||
                normalized.startsWith("praça ") ||
                normalized.startsWith("travessa ")
        } ?: raw
    }

    /**
     * Returns the great-circle distance in meters, using a mean Earth radius of 6,371,000 m.
     * Example: two points 0.01° of latitude apart come out near 1,112 m.
     */
    private fun haversine(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val radius = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLng = Math.toRadians(bLng - aLng)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
            sin(dLng / 2) * sin(dLng / 2)
        return radius * 2 * atan2(sqrt(h), sqrt(1 - h))
    }

    /**
     * Truncates toward zero. Example: 28 dp at density 2.75 gives 77 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onStart() {
        super.onStart()
        binding.mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        if (hasLocationPermission()) startLocationUpdates()
    }

    override fun onPause() {
        binding.mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        // Location updates stop whenever the fragment is not visible. The flag is reset so
        // onResume registers again.
        fusedLocation.removeLocationUpdates(locationCallback)
        locationUpdatesStarted = false
        binding.mapView.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Uses _binding with a null check, because this can run while no view exists.
        _binding?.mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _binding?.mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Jobs and updates are stopped before the binding is cleared, so no callback reaches a
        // destroyed view through binding.
        routeJob?.cancel()
        systemRouteJob?.cancel()
        fusedLocation.removeLocationUpdates(locationCallback)
        locationUpdatesStarted = false
        binding.mapView.onDestroy()
        _binding = null
        super.onDestroyView()
    }
}
