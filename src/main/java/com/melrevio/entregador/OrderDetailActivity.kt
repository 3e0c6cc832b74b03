/*
 * Drives a single-delivery screen. It loads one order by the id in the launching intent, shows its
 * status, contact and payment data, draws store and customer points plus a driving route on a
 * native map, and lets the driver advance the delivery status. Location fixes from the fused
 * provider flow through onLocation, which moves the driver marker, toggles the arrival banner
 * within a fixed radius, sends gated location pings and recalculates the route. Status changes go
 * through the view model, and a delivered result advances the server-side route and may reopen
 * this screen for the next stop. currentOrder and currentLocation are the shared state most
 * handlers read, and handlers may run before either is set, so they must tolerate null.
 */
package com.melrevio.entregador

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.doOnNextLayout
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.melrevio.entregador.databinding.ActivityOrderDetailBinding
import com.melrevio.entregador.map.NativeMapController
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.LocationSyncGate
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.snack
import com.melrevio.entregador.util.toStatusLabel
import com.melrevio.entregador.viewmodel.OrderDetailViewModel
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class OrderDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityOrderDetailBinding
    internal lateinit var sessionManager: SessionManager
    internal lateinit var apiService: ApiService
    private lateinit var fusedLocation: FusedLocationProviderClient
    private lateinit var mapController: NativeMapController
    internal lateinit var viewModel: OrderDetailViewModel

    /**
     * Last order delivered by the view model, replaced on every successful load and read by click
     * handlers; null means nothing has loaded yet.
     */
    internal var currentOrder: Order? = null
    /**
     * Most recent fix. The first non-null assignment makes the map follow the driver once.
     */
    internal var currentLocation: Location? = null
    /**
     * Order id from the intent extra; 0 or less finishes the screen in onCreate before the view
     * model and location client are assigned.
     */
    private var orderId = 0
    /**
     * Guards against registering the location callback twice; onPause clears it so onResume can
     * register again.
     */
    private var locationUpdatesStarted = false
    /**
     * Wall-clock time of the last route request, used to limit non-forced recalculations to one
     * per 15 seconds.
     */
    private var lastRouteUpdateAt = 0L
    /**
     * Target file for the camera capture. It must be set before the camera launches because the
     * result callback only receives a success flag.
     */
    private var proofPhotoFile: File? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * True while the driver is inside ARRIVAL_GATE_RADIUS_METERS of the current target; it gates
     * the pickup and delivery button.
     */
    private var isNearDestination = false
    /**
     * Set when the active route stop belongs to another order; updateActionButtonState checks it
     * before proximity.
     */
    private var blockedByRouteOrder = false
    private var textToSpeech: TextToSpeech? = null
    /**
     * Becomes true only after the engine initialized and accepted Brazilian Portuguese;
     * speakLocally refuses to speak otherwise.
     */
    private var textToSpeechReady = false

    /**
     * On success the prepared file goes to the note dialog; on cancel or failure only a message is
     * shown.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) proofPhotoFile?.let(::askProofNote) else binding.root.snack("A foto não foi registrada.")
    }
    /**
     * A null uri means the picker was dismissed, so nothing happens.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@registerForActivityResult
        runCatching {
            val file = createProofFile()
            // The picked content is copied into a new cache file so the upload works from a plain
            // File; a null stream makes requireNotNull throw, which lands in onFailure.
            contentResolver.openInputStream(uri).use { input -> file.outputStream().use { output -> requireNotNull(input).copyTo(output) } }
            file
        }.onSuccess(::askProofNote).onFailure { binding.root.snack("Não foi possível ler essa imagem.") }
    }
    /**
     * Updates start if either the fine or the coarse permission was granted, so approximate
     * location alone is enough.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            if (result.values.any { it }) startLocationUpdates()
            else binding.root.snack("Ative a localização para usar a navegação em tempo real.")
        }

    /**
     * Only the newest location of each batch is forwarded.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let(::onLocation)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre has to be initialized before the layout containing the map view is inflated.
        MapLibre.getInstance(this)
        binding = ActivityOrderDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The map view needs its lifecycle calls forwarded; the overrides at the end of the class
        // pass each one through.
        binding.mapView.onCreate(savedInstanceState)

        orderId = intent.getIntExtra(EXTRA_ORDER_ID, 0)
        // Exits before any service, view model or location client is created, which is why
        // onResume and onDestroy guard against uninitialized state.
        if (orderId <= 0) return finish()

        sessionManager = SessionManager(this)
        apiService = ApiService(OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).build())
        viewModel = ViewModelProvider(
            this,
            OrderDetailViewModelFactory(apiService, sessionManager.apiToken)
        )[OrderDetailViewModel::class.java]
        fusedLocation = LocationServices.getFusedLocationProviderClient(this)
        // The init callback runs after construction and reads the field; if it is still null the
        // language result counts as LANG_NOT_SUPPORTED. Results of LANG_AVAILABLE or higher mean
        // the locale is usable, while negative results mean missing data or no support.
        textToSpeech = TextToSpeech(this) { status ->
            textToSpeechReady =
                status == TextToSpeech.SUCCESS &&
                    (textToSpeech?.setLanguage(Locale("pt", "BR")) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE
        }
        // When the map finishes loading it replays the viewport, driver position and order points,
        // because location and order data can arrive before the map is ready.
        mapController = NativeMapController(this, binding.mapView).also { controller ->
            controller.onReady = {
                updateNavigationViewport()
                currentLocation?.let { controller.updateDriverLocation(it, forceFollow = true) }
                currentOrder?.let(::renderOrderOnMap)
            }
            controller.initialize()
        }

        setupActions()
        observeViewModel()
        // Either starts updates at once or asks for permission; the locationPermission callback
        // continues from there.
        requestLocation()

        viewModel.loadOrder(orderId)
    }

    /**
     * Buttons that need order data do nothing until currentOrder is set. The two status buttons
     * are wired later in bindOrder because they capture the bound order.
     */
    private fun setupActions() {
        binding.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.btnRecenter.setOnClickListener { mapController.recenter() }
        binding.btnCall.setOnClickListener { currentOrder?.let(::callCustomer) }
        binding.btnWhatsApp.setOnClickListener { currentOrder?.let(::openWhatsApp) }
        binding.btnProof.setOnClickListener { showProofPicker() }
        binding.btnDetails.setOnClickListener { currentOrder?.let(::showDetails) }
        binding.btnOpenMap.setOnClickListener { currentOrder?.let(::openExternalMap) }
        binding.btnAiRoute.setOnClickListener { requestAiAdvice() }
        // Speaks the delivery address, trying server audio first and the on-device engine as a
        // fallback.
        binding.btnSpeak.setOnClickListener { currentOrder?.let { playVoice(it.displayAddress) } }
    }

    private fun observeViewModel() {
        // Loading shows the spinner only when no order is on screen, so the reload in onResume
        // keeps the current content visible.
        viewModel.uiState.observe(this) { state ->
            when {
                state == OrderDetailViewModel.UiState.Loading -> {
                    binding.progressBar.isVisible = currentOrder == null
                    binding.tvError.isVisible = false
                }
                state is OrderDetailViewModel.UiState.Success -> {
                    binding.progressBar.isVisible = false
                    binding.tvError.isVisible = false
                    bindOrder(state.order)
                }
                state is OrderDetailViewModel.UiState.Error -> {
                    binding.progressBar.isVisible = false
                    binding.tvError.isVisible = true
                    binding.tvError.text = state.message
                }
            }
        }

        viewModel.statusUpdateState.observe(this) { state ->
            val loading = state is OrderDetailViewModel.StatusUpdateState.Loading
            // The status button stays disabled while a request runs, which prevents a second
            // submission.
            binding.progressStatus.isVisible = loading
            binding.btnUpdateStatus.isEnabled = !loading

            when (state) {
                is OrderDetailViewModel.StatusUpdateState.Success -> {
                    binding.root.snack(getString(R.string.status_updated_success))
                    // Delivery sets RESULT_OK and always finishes this screen, whether or not a
                    // next order id comes back; the route calls run on IO because they block.
                    if (state.newStatus == "delivered") {
                        setResult(RESULT_OK)
                        lifecycleScope.launch {
                            // Avança a rota do sistema e abre a próxima parada, se houver.
                            val nextOrderId = withContext(Dispatchers.IO) { advanceSystemRouteAfterDelivery() }
                            if (nextOrderId != null) {
                                startActivity(
                                    Intent(this@OrderDetailActivity, OrderDetailActivity::class.java)
                                        .putExtra(EXTRA_ORDER_ID, nextOrderId)
                                )
                            }
                            finish()
                        }
                    }
                    viewModel.resetStatusUpdateState()
                }
                is OrderDetailViewModel.StatusUpdateState.Error -> {
                    binding.root.snack(state.message)
                    viewModel.resetStatusUpdateState()
                }
                else -> {}
            }
        }
    }

    /**
     * Rebinds everything from a fresh order. It resets the route-turn block, fills labels, rewires
     * both status buttons to this order, redraws map points, and adjusts the map viewport once the
     * bottom card has a size. It then forces a route recalculation and, for orders about to be
     * delivered, asks the server whose turn it is.
     */
    private fun bindOrder(order: Order) {
        currentOrder = order

        // Cleared on every bind so a block from an earlier load does not persist; checkRouteTurn
        // sets it again if it still applies.
        blockedByRouteOrder = false
        binding.btnArrivalFinish.isEnabled = true
        binding.routeBottomCard.isVisible = true
        // For isIfood orders without a display id, the order id is shown instead.
        binding.tvOrderNumber.text =
            if (order.isIfood) "IFOOD • #${order.customer?.ifoodDisplayId ?: order.id}"
            else "PEDIDO #${order.id}"
        binding.tvStatus.text = order.deliveryStatus.toStatusLabel().uppercase(Locale.getDefault())
        binding.tvStatus.backgroundTintList = ColorStateList.valueOf(order.statusColor)
        binding.tvAddress.text = order.displayAddress
        binding.tvCustomerName.text = order.displayCustomerName
        // Assigned and arrived_at_store orders target the store and any other status targets the
        // customer, the same split calculateRoute and arrivalTarget use.
        val headingToStore = order.deliveryStatus == "assigned" || order.deliveryStatus == "arrived_at_store"
        binding.tvNavigationInstruction.text =
            if (headingToStore) "Siga em direção à loja" else "Siga em direção ao cliente"
        binding.tvNavigationTarget.text =
            if (headingToStore) {
                order.store?.name?.takeIf { it.isNotBlank() }
                    ?: sessionManager.storeName
            } else {
                // Uses the address up to the first comma, so "Rua A, 100" shows "Rua A"; a blank
                // leading part falls back to the customer name.
                order.displayAddress.substringBefore(",").ifBlank { order.displayCustomerName }
            }
        binding.tvDistance.text = "Distância ${order.distanciaFormatted}"
        binding.tvEarning.text = "Ganho ${order.earningFormatted}"
        binding.tvPayment.text = order.paymentLabel
        binding.btnCall.isVisible = order.displayPhone.isNotBlank()
        val digits = order.displayPhone.filter(Char::isDigit)
        // Needs at least 10 digits, such as a 2-digit area code plus an 8-digit number, and is
        // hidden for isIfood orders.
        binding.btnWhatsApp.isVisible = digits.length >= 10 && !order.isIfood
        // The proof line appears when the session requires proof or a proof was already sent.
        binding.tvProofStatus.isVisible = sessionManager.proofRequired || order.proofUploaded
        binding.tvProofStatus.text = getString(
            if (order.proofUploaded) R.string.proof_sent else R.string.proof_required_message
        )
        binding.tvProofStatus.setTextColor(
            getColor(if (order.proofUploaded) R.color.success else R.color.warning)
        )
        binding.btnProof.text = if (order.proofUploaded) "Foto enviada" else "Foto"

        // Both buttons capture this order, so each later bind replaces the listeners with the
        // newer order.
        binding.btnUpdateStatus.setOnClickListener {
            handleAdvanceStatus(order, order.nextStatus)
        }
        binding.btnArrivalFinish.setOnClickListener {
            handleAdvanceStatus(order, order.nextStatus)
        }

        renderOrderOnMap(order)
        // With a measured card the viewport updates now; otherwise a one-shot listener removes
        // itself after the first layout so later layout changes do not trigger it.
        if (binding.routeBottomCard.isLaidOut && !binding.routeBottomCard.isLayoutRequested) {
            updateNavigationViewport()
        } else {
            binding.routeBottomCard.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    l: Int,
                    t: Int,
                    r: Int,
                    b: Int,
                    oldL: Int,
                    oldT: Int,
                    oldR: Int,
                    oldB: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    updateNavigationViewport()
                }
            })
        }
        // force skips the 15-second limit so the route reflects the new status at once.
        calculateRoute(force = true)
        updateActionButtonState(order)
        if (order.nextStatus == "delivered") checkRouteTurn(order)
    }

    /**
     * Sets the main status button in priority order: hidden when there is no next status, then
     * blocked by route turn, then proximity. For example, nextStatus "picked_up" while 100 m from
     * the store disables it with "Siga até a loja"; inside the gate it shows nextStatusLabel.
     */
    private fun updateActionButtonState(order: Order) {
        val nextStatus = order.nextStatus
        binding.btnUpdateStatus.isVisible = nextStatus != null
        if (nextStatus == null) return
        if (blockedByRouteOrder) {
            binding.btnUpdateStatus.isEnabled = false
            binding.btnUpdateStatus.text = "Aguarde a vez deste pedido na rota"
            return
        }

        val needsProximity = nextStatus == "picked_up" || nextStatus == "delivered"
        val nextLabel = order.nextStatusLabel ?: "Atualizar etapa"
        if (needsProximity && !isNearDestination) {
            binding.btnUpdateStatus.isEnabled = false
            binding.btnUpdateStatus.text =
                if (nextStatus == "picked_up") "Siga até a loja" else "Siga até o cliente"
        } else {
            binding.btnUpdateStatus.isEnabled = true
            binding.btnUpdateStatus.text = nextLabel
        }
    }

    /**
     * Asks the server for the current route and blocks this order's buttons if the active stop
     * belongs to a different order. The active stop matches currentStopId, else it is the first
     * pending stop. No route, no stop, a stop without an order or any error all count as not
     * blocked.
     */
    private fun checkRouteTurn(order: Order) {
        lifecycleScope.launch {
            val blocked = runCatching {
                withContext(Dispatchers.IO) {
                    // Bloqueado quando a parada atual da rota pertence a outro pedido.
                    val location = currentLocation
                    val route = apiService.getCurrentRoute(
                        sessionManager.apiToken,
                        location?.latitude,
                        location?.longitude
                    ) ?: return@withContext false
                    val currentStop = route.stops.firstOrNull { it.id == route.currentStopId }
                        ?: route.pendingStops.firstOrNull()
                    val stopOrderId = currentStop?.orderId
                    stopOrderId != null && stopOrderId != order.id
                }
            }.getOrDefault(false)
            // The screen may have finished or rebound to another order while the request ran, so a
            // stale answer is dropped.
            if (isFinishing || currentOrder?.id != order.id) return@launch
            blockedByRouteOrder = blocked
            if (blocked) {
                binding.btnUpdateStatus.isEnabled = false
                binding.btnUpdateStatus.text = "Aguarde a vez deste pedido na rota"
                binding.btnArrivalFinish.isEnabled = false
            }
        }
    }

    /**
     * Checks run in order. Missing required proof blocks delivery and offers the photo picker, and
     * a pickup from a store-side status goes to confirmCollectAtStore. Anything else gets the
     * generic confirmation, and a null next status does nothing.
     */
    private fun handleAdvanceStatus(order: Order, nextStatus: String?) {
        if (nextStatus == "delivered" && sessionManager.proofRequired && !order.proofUploaded) {
            MaterialAlertDialogBuilder(this).setTitle("Foto obrigatória")
                .setMessage("Registre o comprovante antes de concluir a entrega.")
                .setPositiveButton("Tirar foto") { _, _ -> showProofPicker() }
                .setNegativeButton(R.string.cancel, null).show()
            return
        }
        if (nextStatus == "picked_up" && order.deliveryStatus in listOf("assigned", "arrived_at_store")) {
            lifecycleScope.launch { confirmCollectAtStore(order) }
            return
        }
        nextStatus?.let { confirmStatus(order, it) }
    }

    /**
     * Store coordinates may be null and are passed to the map controller as they are.
     */
    private fun renderOrderOnMap(order: Order) {
        mapController.showOrderPoints(order.store?.lat, order.store?.lng, order.displayLat, order.displayLng, order.displayCustomerName)
    }

    /**
     * The view model is called only after the driver confirms; the dialog title is the order's
     * nextStatusLabel.
     */
    private fun confirmStatus(order: Order, nextStatus: String) {
        val message = when (nextStatus) {
            "delivered" -> "Confirma a entrega para ${order.displayCustomerName}? Essa ação registra seus ganhos."
            "picked_up" -> "Confirma que o pedido foi coletado e está com você?"
            "arrived_at_store" -> "Confirma que você chegou à loja?"
            else -> "Confirmar esta etapa?"
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(order.nextStatusLabel)
            .setMessage(message)
            .setPositiveButton("Confirmar") { _, _ ->
                viewModel.updateStatus(order.id, nextStatus)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun requestLocation() {
        if (hasLocationPermission()) startLocationUpdates() else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Safe to call repeatedly: it returns when updates are already registered or permission is
        // missing.
        if (!hasLocationPermission() || locationUpdatesStarted) return
        locationUpdatesStarted = true
        // Asks for high-accuracy fixes about every 6 s, accepting them as often as every 3 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 6000).setMinUpdateIntervalMillis(3000).build()
        fusedLocation.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        // Seeds the screen with the cached last fix so the map and arrival state need not wait for
        // the first update; a null cached fix is ignored.
        fusedLocation.lastLocation.addOnSuccessListener { it?.let(::onLocation) }
    }

    /**
     * Each fix updates, in order, the marker, the arrival state, possibly a server ping, and a
     * route recalculation.
     */
    private fun onLocation(location: Location) {
        val wasEmpty = currentLocation == null
        currentLocation = location
        mapController.updateDriverLocation(location, forceFollow = wasEmpty)
        updateArrivalState(location)
        val nowMs = System.currentTimeMillis()
        // The ping interval has a 5 s floor: a setting of 3 becomes 5000 ms, and a setting of 20
        // becomes 20000 ms.
        val intervalMs = sessionManager.movingIntervalSeconds.coerceAtLeast(5) * 1_000L
        // A ping is sent only when LocationSyncGate.tryAcquire accepts the current time for this
        // interval; otherwise the fix is used on screen only.
        if (LocationSyncGate.tryAcquire(nowMs, intervalMs)) {
            lifecycleScope.launch(Dispatchers.IO) {
                // The token is captured once so that the retry sends the same value as the first
                // attempt.
                val token = sessionManager.apiToken
                val sent = apiService.sendLocationPing(
                    token = token,
                    lat = location.latitude,
                    lng = location.longitude,
                    orderId = orderId,
                    accuracy = location.accuracy.takeIf { location.hasAccuracy() },
                    speed = location.speed.takeIf { location.hasSpeed() },
                    bearing = location.bearing.takeIf { location.hasBearing() },
                    isBackground = false
                )
                // Uma nova tentativa após falha no envio.
                if (!sent) {
                    delay(1_000L)
                    apiService.sendLocationPing(
                        token = token,
                        lat = location.latitude,
                        lng = location.longitude,
                        orderId = orderId,
                        accuracy = location.accuracy.takeIf { location.hasAccuracy() },
                        speed = location.speed.takeIf { location.hasSpeed() },
                        bearing = location.bearing.takeIf { location.hasBearing() },
                        isBackground = false
                    )
                }
            }
        }
        calculateRoute()
    }

    /**
     * Requests a driving route from the current fix to the store or customer and shows its ETA and
     * distance. It returns silently without a fix, order or destination, and unless forced it
     * skips calls within 15 s of the last one.
     */
    private fun calculateRoute(force: Boolean = false) {
        val location = currentLocation ?: return
        val order = currentOrder ?: return
        val now = System.currentTimeMillis()
        if (!force && now - lastRouteUpdateAt < 15_000) return
        val destination = order.displayLat?.let { lat -> order.displayLng?.let { lat to it } }
        // Quando o pedido ainda não foi coletado, a rota é até a loja.
        val toStore = (order.deliveryStatus == "assigned" || order.deliveryStatus == "arrived_at_store") &&
            order.store?.lat != null && order.store?.lng != null
        val destinationPoint = if (toStore) {
            (order.store?.lat ?: 0.0) to (order.store?.lng ?: 0.0)
        } else {
            destination
        } ?: return
        // distinct drops the destination when it equals the driver's position exactly, which
        // leaves one point and no route request.
        val points = listOf(location.latitude to location.longitude, destinationPoint).distinct()
        if (points.size < 2) return
        // The timestamp is stored before the request, so a failed request still counts toward the
        // 15-second limit.
        lastRouteUpdateAt = now
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { calculateRouteDirections(points) }
            }.onSuccess { route ->
                mapController.drawRoute(route.coordinates, fitRoute = false)
                // Minutes round down with a floor of one: 150 s shows 2 and 30 s shows 1.
                val minutes = (route.durationSeconds / 60).toInt().coerceAtLeast(1)
                val distanceKm = route.distanceMeters / 1_000.0
                binding.tvEta.text = minutes.toString()
                // The pt-BR locale uses a decimal comma, so 1840 m shows "1,8 km".
                binding.tvDistanceMetric.text = String.format(Locale("pt", "BR"), "%.1f km", distanceKm)
            }.onFailure {
                // Sem rota, mostra a distância informada no pedido.
                binding.tvEta.text = "--"
                binding.tvDistanceMetric.text = order.deliveryDistanceKm?.let {
                    String.format(Locale("pt", "BR"), "%.1f km", it)
                } ?: "--"
            }
        }
    }

    /**
     * Makes blocking calls and is run on the IO dispatcher. It advances the server route only when
     * the active stop is this order, then reloads the route and returns the first pending stop
     * that belongs to a different order. The return inside runCatching exits the whole function
     * with null when there is no route, and any thrown error also yields null, so the caller
     * simply finishes.
     */
    internal fun advanceSystemRouteAfterDelivery(): Int? {
        return runCatching {
            val location = currentLocation
            val currentRoute = apiService.getCurrentRoute(
                sessionManager.apiToken,
                location?.latitude,
                location?.longitude
            ) ?: return null
            val currentStop = currentRoute.stops.firstOrNull { it.id == currentRoute.currentStopId }
                ?: currentRoute.pendingStops.firstOrNull()
            if (currentStop?.orderId == orderId) {
                apiService.advanceCurrentRoute(sessionManager.apiToken, currentRoute.id)
            }
            val refreshedRoute = apiService.getCurrentRoute(
                sessionManager.apiToken,
                location?.latitude,
                location?.longitude
            )
            refreshedRoute?.pendingStops
                ?.firstOrNull { it.orderId != null && it.orderId != orderId }
                ?.orderId
        }.getOrNull()
    }

    /**
     * Returns the point the arrival gate measures against and a label that updateArrivalState
     * compares with "loja". Other statuses and missing coordinates yield null.
     */
    private fun arrivalTarget(order: Order): Triple<Double, Double, String>? {
        // Após a coleta o destino é o cliente; antes dela, a loja.
        return when (order.deliveryStatus) {
            "picked_up" -> order.displayLat?.let { lat -> order.displayLng?.let { Triple(lat, it, "cliente") } }
            "arrived_at_store", "assigned" -> order.store?.takeIf { it.lat != null && it.lng != null }?.let { Triple(it.lat!!, it.lng!!, "loja") }
            else -> null
        }
    }

    /**
     * Recomputes proximity on every fix but refreshes the main button only when the near or far
     * state flips.
     */
    private fun updateArrivalState(location: Location) {
        val order = currentOrder
        val target = order?.let(::arrivalTarget)
        // Without an order or a target the banner is hidden, but only if it was showing.
        if (order == null || target == null) {
            if (isNearDestination) {
                isNearDestination = false
                binding.arrivalBanner.isVisible = false
            }
            return
        }
        val distance = haversineMeters(location.latitude, location.longitude, target.first, target.second)
        val wasNear = isNearDestination
        // The test is strictly under 35 m: a fix 0.0003 degrees of latitude from the target is
        // about 33 m away and counts as arrived.
        isNearDestination = distance < ARRIVAL_GATE_RADIUS_METERS
        binding.arrivalBanner.isVisible = isNearDestination
        if (isNearDestination) {
            val isStore = target.third == "loja"
            binding.tvArrivalTitle.text = if (isStore) "Você chegou na loja!" else "Você chegou!"
            binding.tvArrivalDistance.text = if (isStore) "${distance.toInt()}m da loja" else "${distance.toInt()}m do cliente"
            binding.btnArrivalFinish.text = if (isStore) "Coletar" else "Finalizar"
        }
        if (wasNear != isNearDestination) updateActionButtonState(order)
    }

    /**
     * Haversine great-circle distance in meters, using a mean Earth radius of 6,371 km.
     */
    private fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6_371_000.0 * atan2(sqrt(a), sqrt(1 - a))
    }

    /**
     * Item 0 captures with the camera into a new cache file exposed through FileProvider; any
     * other item opens the gallery for images.
     */
    private fun showProofPicker() {
        MaterialAlertDialogBuilder(this).setTitle("Comprovante de entrega").setItems(arrayOf("Tirar uma foto agora", "Escolher da galeria")) { _, which ->
            if (which == 0) {
                val file = createProofFile(); proofPhotoFile = file
                // The authority must match a FileProvider declared for this package, or
                // getUriForFile throws.
                takePhoto.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
            } else pickPhoto.launch("image/*")
        }.show()
    }
    /**
     * Each call creates a new uniquely named JPEG under cacheDir/proofs with the order id in the
     * prefix, creating the folder if needed.
     */
    private fun createProofFile(): File {
        val folder = File(cacheDir, "proofs").apply { mkdirs() }
        return File.createTempFile("entrega_${orderId}_", ".jpg", folder)
    }

    /**
     * The note is optional. The negative button only dismisses the dialog, so the driver can pick
     * again.
     */
    private fun askProofNote(photo: File) {
        val input = TextInputEditText(this).apply { hint = "Observação opcional (ex.: recebido por Maria)"; minLines = 2; setPadding(dp(20), dp(12), dp(20), dp(12)) }
        MaterialAlertDialogBuilder(this).setTitle("Confirmar comprovante").setMessage("A foto será enviada com a localização desta entrega.").setView(input)
            .setPositiveButton("Enviar") { _, _ -> uploadProof(photo, input.text?.toString()) }.setNegativeButton("Refazer", null).show()
    }

    /**
     * Disables the button during the upload and sends the photo with the note and the current
     * position, any of which may be null.
     */
    private fun uploadProof(photo: File, note: String?) {
        binding.btnProof.isEnabled = false; binding.btnProof.text = "Enviando…"
        lifecycleScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    apiService.uploadProof(
                        sessionManager.apiToken,
                        orderId,
                        photo,
                        note,
                        currentLocation?.latitude,
                        currentLocation?.longitude
                    )
                }
            }
                .onSuccess {
                    // Marking the cached order as proven lets handleAdvanceStatus allow delivery
                    // at once, before the reload at the end returns a fresh order.
                    currentOrder?.proofUploaded = true; binding.btnProof.isEnabled = true; binding.btnProof.text = "Foto enviada"
                    binding.tvProofStatus.isVisible = true; binding.tvProofStatus.text = getString(R.string.proof_sent); binding.tvProofStatus.setTextColor(getColor(R.color.success))
                    // The proof line can change the card height, so the map viewport is
                    // recalculated now or after the next layout.
                    if (binding.routeBottomCard.isLaidOut && !binding.routeBottomCard.isLayoutRequested) {
                        updateNavigationViewport()
                    } else {
                        binding.routeBottomCard.doOnNextLayout { updateNavigationViewport() }
                    }
                    binding.root.snack(getString(R.string.proof_sent)); viewModel.loadOrder(orderId)
                }
                .onFailure { error ->
                    binding.btnProof.isEnabled = true; binding.btnProof.text = "Tentar foto novamente"
                    binding.root.snack(error.message ?: "Não foi possível enviar o comprovante.")
                }
        }
    }

    /**
     * Shows server route advice, or a locally built text when the request fails or the answer is
     * blank or contains one of the listed unavailability phrases, matched in lower case. The
     * button is re-enabled after either outcome.
     */
    private fun requestAiAdvice() {
        val order = currentOrder ?: return
        binding.btnAiRoute.isEnabled = false
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { apiService.getAiRouteAdvice(sessionManager.apiToken, order.id, currentLocation?.latitude, currentLocation?.longitude) } }
                .onSuccess { advice ->
                    val normalizedAdvice = advice.lowercase()
                    val shouldUseLocalGuidance =
                        normalizedAdvice.isBlank() ||
                            listOf(
                                "não foi possível",
                                "nao foi possivel",
                                "desativada",
                                "indisponível",
                                "indisponivel"
                            ).any(normalizedAdvice::contains)
                    binding.tvAiAdvice.text =
                        if (shouldUseLocalGuidance) buildLocalRouteAdvice(order) else advice
                    binding.tvAiAdvice.isVisible = true
                    if (binding.routeBottomCard.isLaidOut && !binding.routeBottomCard.isLayoutRequested) {
                        updateNavigationViewport()
                    } else {
                        binding.routeBottomCard.doOnNextLayout { updateNavigationViewport() }
                    }
                }
                .onFailure {
                    binding.tvAiAdvice.text = buildLocalRouteAdvice(order)
                    binding.tvAiAdvice.isVisible = true
                    if (binding.routeBottomCard.isLaidOut && !binding.routeBottomCard.isLayoutRequested) {
                        updateNavigationViewport()
                    } else {
                        binding.routeBottomCard.doOnNextLayout { updateNavigationViewport() }
                    }
                }
            binding.btnAiRoute.isEnabled = true
        }
    }

    /**
     * Picks store or customer wording from the status, and adds change-counting guidance when
     * paymentMethod is "cash" in any letter case.
     */
    private fun buildLocalRouteAdvice(order: Order): String {
        val destinationLabel =
            if (order.deliveryStatus == "assigned" || order.deliveryStatus == "arrived_at_store") {
                "a loja"
            } else {
                "o cliente"
            }
        val paymentGuidance =
            if (order.paymentMethod.equals("cash", ignoreCase = true)) {
                " Confira o valor e o troco antes de finalizar."
            } else {
                " Confirme o pagamento no aplicativo antes de finalizar."
            }
        return "Siga a rota destacada até $destinationLabel, reduza a velocidade antes das conversões e confira o número do endereço.$paymentGuidance"
    }

    /**
     * Fetches synthesized audio for the text, writes it to a cache file and plays it. The speak
     * button stays disabled until playback completes or fails, and blank text does nothing.
     */
    private fun playVoice(text: String) {
        if (text.isBlank()) return

        binding.btnSpeak.isEnabled = false
        lifecycleScope.launch {
            // Each call overwrites the same file, so only one clip exists at a time.
            runCatching { withContext(Dispatchers.IO) { File(cacheDir, "voice_guidance.mp3").apply { writeBytes(apiService.getAiVoice(sessionManager.apiToken, text)) } } }
                .mapCatching { file ->
                    mediaPlayer?.release()
                    // Kept before it is prepared, so a file that cannot be played is released below.
                    mediaPlayer = MediaPlayer()
                    mediaPlayer?.apply {
                        setDataSource(file.absolutePath)
                        setOnCompletionListener {
                            it.release()
                            mediaPlayer = null
                            binding.btnSpeak.isEnabled = true
                        }
                        // prepare() is synchronous and throws for a file it cannot play, which
                        // lands in onFailure.
                        prepare()
                        start()
                    }
                }
                .onFailure {
                    mediaPlayer?.release()
                    mediaPlayer = null
                    binding.btnSpeak.isEnabled = true
                    // If the synthesized file can't be fetched or played, the on-device engine is
                    // tried before reporting an error.
                    if (!speakLocally(text)) {
                        binding.root.snack("Não foi possível reproduzir a orientação.")
                    }
                }
        }
    }

    /**
     * QUEUE_FLUSH drops anything still being spoken. The result is true only when the engine is
     * ready and accepted the utterance.
     */
    private fun speakLocally(text: String): Boolean {
        if (!textToSpeechReady) return false
        val result =
            textToSpeech?.speak(
                text,
                TextToSpeech.QUEUE_FLUSH,
                null,
                "melrevio-route"
            )
        return result == TextToSpeech.SUCCESS
    }
    private fun callCustomer(order: Order) {
        // Keeps digits and '+'. ACTION_DIAL only opens the dialer with the number filled in, so no
        // call permission is needed.
        val phone = order.displayPhone.filter { it.isDigit() || it == '+' }
        if (phone.isNotBlank()) runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }.onFailure { binding.root.snack("Não foi possível abrir o telefone.") }
    }
    private fun openWhatsApp(order: Order) {
        var phone = order.displayPhone.filter(Char::isDigit)
        // Adds the 55 prefix to a number of up to 11 digits (area code and number), then needs at
        // least 12 digits. A 10-digit number becomes 12 and passes, while an 8-digit number becomes
        // 10 and is rejected.
        if (phone.length <= 11) phone = "55$phone"
        if (phone.length < 12) return binding.root.snack("Este número não permite contato direto pelo WhatsApp.")
        // The greeting is URL-encoded before it goes into the query.
        val message = Uri.encode("Olá, ${order.displayCustomerName}. Sou o entregador do pedido #${order.id} da Loja Exemplo.")
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone?text=$message"))) }
            .onFailure { binding.root.snack("WhatsApp não encontrado.") }
    }
    /**
     * Tries turn-by-turn navigation to the coordinates in one specific map app, or an address
     * search in that app when coordinates are missing. If that app is absent, any app handling a
     * geo URI gets the coordinates, or 0,0 with the address as the query.
     */
    private fun openExternalMap(order: Order) {
        val lat = order.displayLat
        val lng = order.displayLng
        val navigationIntent = if (lat != null && lng != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng&mode=d"))
                .setPackage("com.google.android.apps.maps")
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(order.displayAddress)}"))
                .setPackage("com.google.android.apps.maps")
        }
        val mapIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("geo:${lat ?: 0.0},${lng ?: 0.0}?q=${Uri.encode(order.displayAddress)}")
        )
        when {
            navigationIntent.resolveActivity(packageManager) != null -> startActivity(navigationIntent)
            mapIntent.resolveActivity(packageManager) != null -> startActivity(mapIntent)
            else -> binding.root.snack(getString(R.string.no_map_app))
        }
    }
    private fun showDetails(order: Order) {
        // Items render one per line as quantity, "×", name and an optional " — note", for example
        // "2× Suco — sem gelo"; an empty list shows a placeholder.
        val items = order.items.takeIf { it.isNotEmpty() }?.joinToString("\n") { item ->
            val note = item.note?.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty(); "${item.quantity}× ${item.name}$note"
        } ?: "Itens não informados"
        val message = buildString {
            appendLine("Cliente: ${order.displayCustomerName}")
            appendLine("Destino: ${order.displayAddress}")
            appendLine("Pagamento: ${order.paymentLabel}")
            appendLine("Valor do pedido: ${order.totalFormatted}")
            // The localizer line appears only for isIfood orders that carry a non-blank one.
            if (order.isIfood) {
                order.customer?.ifoodLocalizer?.takeIf { it.isNotBlank() }?.let {
                    appendLine("Localizador iFood: $it")
                }
            }
            order.deliveryNotes?.takeIf { it.isNotBlank() }?.let {
                appendLine("Observação: $it")
            }
            appendLine()
            append("Itens\n$items")
        }
        MaterialAlertDialogBuilder(this).setTitle("Detalhes do pedido #${order.id}").setMessage(message).setPositiveButton("Fechar", null).show()
    }

    /**
     * Either the fine or the coarse permission is enough.
     */
    private fun hasLocationPermission() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(20) is 55.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Tells the map controller to reserve the bottom card's height plus a 24 dp margin, using a
     * 250 dp estimate before the card is measured. At density 3, a 600 px card reserves 672 px.
     */
    private fun updateNavigationViewport() {
        val cardHeight =
            binding.routeBottomCard.height
                .takeIf { it > 0 }
                ?: dp(250)
        mapController.setNavigationViewport(
            bottomOverlay = cardHeight + dp(24),
            anchorFraction = 0.72f
        )
    }

    override fun onStart() { super.onStart(); binding.mapView.onStart() }
    /**
     * Reloads the order on each resume to pick up remote changes; the orderId check skips this
     * when onCreate finished early and viewModel was never assigned.
     */
    override fun onResume() { super.onResume(); binding.mapView.onResume(); if (orderId > 0) viewModel.loadOrder(orderId); if (hasLocationPermission()) startLocationUpdates() }
    /**
     * Clearing the flag lets onResume register updates again.
     */
    override fun onPause() { fusedLocation.removeLocationUpdates(locationCallback); locationUpdatesStarted = false; binding.mapView.onPause(); super.onPause() }
    override fun onStop() { binding.mapView.onStop(); super.onStop() }
    override fun onLowMemory() { super.onLowMemory(); binding.mapView.onLowMemory() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); binding.mapView.onSaveInstanceState(outState) }
    override fun onDestroy() {
        // Sem pedido válido a tela fecha em onCreate antes de iniciar a localização.
        if (::fusedLocation.isInitialized) fusedLocation.removeLocationUpdates(locationCallback)
        locationUpdatesStarted = false
        // Releases any player still active and shuts down the speech engine.
        mediaPlayer?.release()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        binding.mapView.onDestroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ORDER_ID = "extra_order_id"
        /**
         * Proximity threshold for the arrival banner and for enabling pickup or delivery.
         */
        private const val ARRIVAL_GATE_RADIUS_METERS = 35.0
    }
}
