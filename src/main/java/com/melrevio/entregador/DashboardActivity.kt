/*
 * Runs the driver's home screen. onCreate checks the stored session, builds one HTTP client for
 * ApiService and WebSocketManager, and connects a DashboardViewModel whose LiveData streams drive
 * the lists, daily stats, header, online switch, order acceptance and AI dialog. Online state is
 * kept in SessionManager and can change from three places: the switch's toggle result, the
 * server's openShift flag in the stats, and the stored value at startup. Each change starts or
 * stops the location foreground service. Between onStart and onStop the activity holds a WebSocket
 * connection and a 12-second poll, and socket events reload the available orders.
 */
package com.melrevio.entregador

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import com.melrevio.entregador.adapter.AvailableOrderAdapter
import com.melrevio.entregador.adapter.OrderAdapter
import com.melrevio.entregador.databinding.ActivityDashboardBinding
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.network.WebSocketManager
import com.melrevio.entregador.service.FcmService
import com.melrevio.entregador.service.LocationForegroundService
import com.melrevio.entregador.ui.HistoryFragment
import com.melrevio.entregador.ui.ProfileFragment
import com.melrevio.entregador.ui.RoutesFragment
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.gone
import com.melrevio.entregador.util.snack
import com.melrevio.entregador.util.visible
import com.melrevio.entregador.viewmodel.DashboardViewModel
import com.melrevio.entregador.worker.FcmTokenSyncWorker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.messaging.FirebaseMessaging
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class DashboardActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDashboardBinding
    private lateinit var sessionManager: SessionManager
    private lateinit var apiService: ApiService
    private lateinit var webSocketManager: WebSocketManager
    private lateinit var viewModel: DashboardViewModel
    private lateinit var orderAdapter: OrderAdapter
    private lateinit var availableAdapter: AvailableOrderAdapter
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set to true only while renderOnlineState changes the switch from code, so the change
     * listener does not send that change back to the server as a user toggle.
     */
    private var suppressOnlineCallback = false

    /**
     * Either fine or coarse location is enough to start tracking. Only when both are denied does
     * the driver get the snack instead.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val fine = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        val coarse = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        if (fine || coarse) {
            startTrackingService()
        } else {
            binding.root.snack("Ative a localização para receber rotas e enviar sua posição à loja.")
        }
    }

    /**
     * A denial only shows a snack. The activity does not ask again until onCreate runs the next
     * time.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            binding.root.snack("Ative as notificações para ser avisado imediatamente sobre novos pedidos.")
        }
    }

    // Periodically refreshes the dashboard while the driver is online
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (sessionManager.isOnline()) viewModel.refreshAll()
            // The runnable posts itself again whether or not the driver is online. After going
            // online, the loop picks the driver up on the next tick without being started again.
            mainHandler.postDelayed(this, 12000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        sessionManager = SessionManager(this)
        // A blank API token counts as logged out even when the logged-in flag is set. Calling
        // finish() inside onCreate skips onStart and onResume.
        if (!sessionManager.isLoggedIn() || sessionManager.getApiToken().isBlank()) {
            routeToLogin()
            return
        }

        // This one client serves both the REST calls and the WebSocket singleton.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
        apiService = ApiService(okHttpClient)
        webSocketManager = WebSocketManager.getInstance(okHttpClient)

        // The token is read once here. ViewModelProvider keeps the same ViewModel across
        // configuration changes, so the factory only builds it the first time.
        val factory = DashboardViewModelFactory(apiService, sessionManager.getApiToken())
        viewModel = ViewModelProvider(this, factory)[DashboardViewModel::class.java]

        // viewModel must already be assigned here, because these listeners and showHome call it.
        setupHeader()
        setupLists()
        setupActions()
        setupNavigation()
        observeViewModel()
        observeRealtime()

        FcmService.ensureNotificationChannel(this)
        ensureNotificationPermission()
        syncPushToken()

        // Pushes the stored online flag into the ViewModel and the UI before any network result
        // arrives. The stats observer may later correct it.
        viewModel.setOnlineState(sessionManager.isOnline())
        renderOnlineState(sessionManager.isOnline())
        viewModel.loadConfig()
        viewModel.refreshAll()

        // Location permission and tracking are only needed for a driver who was left online.
        if (sessionManager.isOnline()) {
            ensureTrackingPermissions()
        }
    }

    override fun onStart() {
        super.onStart()
        // takeIf turns ids of zero or less into null. For example, a store id of 0 is passed as
        // null instead of 0.
        webSocketManager.connect(
            sessionManager.getApiToken(),
            sessionManager.getDriverId().takeIf { it > 0 },
            sessionManager.getDriverStoreId().takeIf { it > 0 }
        )
        // Removing first means a second onStart never runs two poll loops at once.
        mainHandler.removeCallbacks(pollRunnable)
        mainHandler.postDelayed(pollRunnable, 12000L)
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh if onCreate returned early before creating the ViewModel.
        if (::viewModel.isInitialized) viewModel.refreshAll()
    }

    override fun onStop() {
        mainHandler.removeCallbacks(pollRunnable)
        super.onStop()
    }

    private fun setupHeader() {
        // Uses the text before the first space of the name, or the whole name if it has no space.
        // A blank name falls back to "Entregador".
        binding.tvDriverName.text = "Olá, ${sessionManager.getDriverName().substringBefore(' ').ifBlank { "Entregador" }}"
        // Fills the header from the session for now. The config observer overwrites the tagline
        // and store name once loadConfig returns.
        binding.tvAppTagline.text = sessionManager.getDriverTagline().uppercase(Locale.getDefault())
        binding.tvStoreName.text = sessionManager.getStoreName()
        binding.swipeRefresh.setColorSchemeResources(R.color.primary, R.color.secondary)
    }

    private fun setupLists() {
        orderAdapter = OrderAdapter { order -> openOrderDetail(order.id) }
        // Both adapter callbacks go to confirmAccept, so both paths show the same confirmation
        // dialog.
        availableAdapter = AvailableOrderAdapter(::confirmAccept, ::confirmAccept)
        binding.recyclerOrders.adapter = orderAdapter
        binding.recyclerAvailable.adapter = availableAdapter
    }

    private fun setupActions() {
        binding.swipeRefresh.setOnRefreshListener { viewModel.refreshAll() }
        binding.btnRefreshOrders.setOnClickListener { viewModel.refreshAll() }
        binding.btnAi.setOnClickListener { viewModel.requestAiInsights() }
        // Switch changes made from code are ignored. Only user taps reach setOnlineStatus, whose
        // result comes back through onlineToggleResult.
        binding.switchOnline.setOnCheckedChangeListener { _, checked ->
            if (!suppressOnlineCallback) viewModel.setOnlineStatus(checked)
        }
    }

    private fun setupNavigation() {
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> showHome()
                R.id.nav_history -> showFragment(HistoryFragment())
                R.id.nav_routes -> showFragment(RoutesFragment())
                R.id.nav_profile -> showFragment(ProfileFragment())
                else -> false
            }
        }
        // Selects the home tab when the screen first opens.
        binding.bottomNavigation.selectedItemId = R.id.nav_home
    }

    private fun showHome(): Boolean {
        binding.homeContainer.visible()
        binding.fragmentContainer.gone()
        // Removes any open tab fragment so it does not stay alive behind the home container.
        supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        viewModel.refreshAll()
        return true
    }

    private fun showFragment(fragment: Fragment): Boolean {
        binding.homeContainer.gone()
        binding.fragmentContainer.visible()
        // No back stack is used, so the back button does not step through earlier tabs.
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
        return true
    }

    private fun observeViewModel() {
        viewModel.uiState.observe(this) { state ->
            binding.swipeRefresh.isRefreshing = false
            binding.progressBar.visibility = if (state is DashboardViewModel.UiState.Loading) View.VISIBLE else View.GONE
            when (state) {
                is DashboardViewModel.UiState.Success -> {
                    orderAdapter.submitList(state.orders)
                    binding.recyclerOrders.visible()
                    binding.tvEmpty.gone()
                    binding.tvError.gone()
                    // The badge shows the number of assigned orders. For example, 3 orders show
                    // "3", and a Success with an empty list hides the badge.
                    binding.bottomNavigation.getOrCreateBadge(R.id.nav_home).apply {
                        number = state.orders.size
                        isVisible = state.orders.isNotEmpty()
                    }
                }
                is DashboardViewModel.UiState.Empty -> {
                    orderAdapter.submitList(emptyList())
                    binding.recyclerOrders.gone()
                    binding.tvEmpty.visible()
                    binding.tvError.gone()
                    binding.bottomNavigation.removeBadge(R.id.nav_home)
                }
                is DashboardViewModel.UiState.Error -> {
                    // Error leaves the adapter's last list and the home badge untouched and only
                    // swaps the visible views.
                    binding.recyclerOrders.gone()
                    binding.tvEmpty.gone()
                    binding.tvError.visible()
                    binding.tvError.text = state.message
                }
                DashboardViewModel.UiState.Loading -> Unit
            }
        }

        viewModel.availableState.observe(this) { state ->
            when (state) {
                is DashboardViewModel.UiState.Success -> {
                    availableAdapter.submitList(state.orders)
                    binding.availableSection.visible()
                    binding.recyclerAvailable.visible()
                    binding.tvAvailableEmpty.gone()
                }
                is DashboardViewModel.UiState.Empty -> {
                    availableAdapter.submitList(emptyList())
                    // Empty shows the section only when the driver is online. Error and Loading
                    // always show it.
                    binding.availableSection.visibility = if (sessionManager.isOnline()) View.VISIBLE else View.GONE
                    binding.recyclerAvailable.gone()
                    binding.tvAvailableEmpty.visible()
                }
                is DashboardViewModel.UiState.Error -> {
                    binding.availableSection.visible()
                    binding.recyclerAvailable.gone()
                    binding.tvAvailableEmpty.visible()
                    binding.tvAvailableEmpty.text = state.message
                }
                DashboardViewModel.UiState.Loading -> binding.availableSection.visible()
            }
        }

        viewModel.dashboardStats.observe(this) { stats ->
            binding.tvTodayEarnings.text = currency(stats.todayEarnings)
            binding.tvTodayDeliveries.text = resources.getQuantityString(
                R.plurals.delivery_count,
                stats.todayDeliveries,
                stats.todayDeliveries
            )
            // Splits the online minutes into hours and minutes. For example, 135 gives "2h 15min
            // online", and 45 gives "45min online" with no hours part.
            val hours = stats.todayOnlineMinutes / 60
            val minutes = stats.todayOnlineMinutes % 60
            binding.tvTodayOnline.text = buildString {
                if (hours > 0) append("${hours}h ")
                append("${minutes}min online")
            }
            // The server's open-shift flag wins over the local one. The switch is re-rendered
            // without a toggle call, and tracking starts or stops to match.
            if (stats.openShift != sessionManager.isOnline()) {
                sessionManager.setOnline(stats.openShift)
                viewModel.setOnlineState(stats.openShift)
                renderOnlineState(stats.openShift)
                if (stats.openShift) ensureTrackingPermissions() else stopTrackingService()
            }
        }

        viewModel.config.observe(this) { config ->
            sessionManager.saveConfig(config)
            binding.tvAppTagline.text = config.tagline.uppercase(Locale.getDefault())
            binding.tvStoreName.text = config.storeName
        }

        // On success, the confirmed state is stored and tracking follows it. On failure, the
        // switch goes back to the stored state, undoing the user's tap on screen.
        viewModel.onlineToggleResult.observe(this) { result ->
            result.onSuccess { online ->
                sessionManager.setOnline(online)
                renderOnlineState(online)
                if (online) ensureTrackingPermissions() else stopTrackingService()
            }
            result.onFailure { error ->
                renderOnlineState(sessionManager.isOnline())
                binding.root.snack(error.message ?: "Não foi possível alterar seu status.")
            }
        }

        // Loading marks one order in the adapter as busy. Success and Error clear that mark and
        // reset to Idle, so the same result is not handled again when the observer attaches once
        // more.
        viewModel.acceptState.observe(this) { state ->
            when (state) {
                is DashboardViewModel.AcceptState.Loading -> availableAdapter.setLoadingOrder(state.orderId)
                is DashboardViewModel.AcceptState.Success -> {
                    availableAdapter.setLoadingOrder(null)
                    binding.root.snack("Pedido aceito. A rota já está pronta.")
                    // Opens the order detail only when the response carries an order with a
                    // positive id. Otherwise only the snack is shown.
                    state.order?.id?.takeIf { it > 0 }?.let(::openOrderDetail)
                    viewModel.resetAcceptState()
                }
                is DashboardViewModel.AcceptState.Error -> {
                    availableAdapter.setLoadingOrder(null)
                    binding.root.snack(state.message)
                    viewModel.resetAcceptState()
                }
                DashboardViewModel.AcceptState.Idle -> Unit
            }
        }

        // The AI button stays disabled while a request is in flight, which stops duplicate
        // requests.
        viewModel.aiState.observe(this) { state ->
            when (state) {
                is DashboardViewModel.AiState.Loading -> binding.btnAi.isEnabled = false
                is DashboardViewModel.AiState.Success -> {
                    binding.btnAi.isEnabled = true
                    showAiDialog(state.message)
                    viewModel.resetAiState()
                }
                is DashboardViewModel.AiState.Error -> {
                    binding.btnAi.isEnabled = true
                    binding.root.snack(state.message)
                    viewModel.resetAiState()
                }
                DashboardViewModel.AiState.Idle -> binding.btnAi.isEnabled = true
            }
        }
    }

    private fun observeRealtime() {
        // Every new-order event reloads the available list and tells the driver. An accepted-order
        // event only reloads the list, so orders taken elsewhere disappear.
        webSocketManager.newOrderEvent.observe(this) {
            viewModel.loadAvailableOrders()
            binding.root.snack("Novo pedido disponível para entrega.")
        }
        webSocketManager.orderAcceptedEvent.observe(this) {
            viewModel.loadAvailableOrders()
        }
    }

    private fun confirmAccept(order: Order) {
        // Offline drivers are stopped before the dialog, so acceptOrder is never called for them
        // from here.
        if (!sessionManager.isOnline()) {
            binding.root.snack("Fique online antes de aceitar um pedido.")
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Aceitar pedido #${order.id}")
            .setMessage("${order.displayCustomerName}\n${order.displayAddress}\n\nGanho estimado: ${order.earningFormatted}")
            .setPositiveButton("Aceitar e navegar") { _, _ -> viewModel.acceptOrder(order.id) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun showAiDialog(message: String) {
        MaterialAlertDialogBuilder(this)
            .setIcon(R.drawable.ic_sparkle)
            .setTitle(R.string.title_ai_logistics)
            .setMessage(message)
            .setPositiveButton("Entendi", null)
            .show()
    }

    private fun renderOnlineState(online: Boolean) {
        // The flag wraps only the isChecked assignment, which is the one line that fires the
        // switch listener.
        suppressOnlineCallback = true
        binding.switchOnline.isChecked = online
        suppressOnlineCallback = false
        val color = ContextCompat.getColor(this, if (online) R.color.status_online else R.color.status_offline)
        binding.onlineDot.backgroundTintList = ColorStateList.valueOf(color)
        binding.tvOnlineStatus.text = getString(if (online) R.string.status_online else R.string.status_offline)
        binding.tvOnlineStatus.setTextColor(color)
        binding.tvOnlineTitle.text = if (online) "Online — Recebendo entregas" else "Offline — Indisponível"
        // Offline drivers never see the available-orders section, whatever the last list state
        // was.
        binding.availableSection.visibility = if (online) View.VISIBLE else View.GONE
    }

    private fun ensureTrackingPermissions() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // If neither permission is granted yet, tracking starts later from the launcher callback
        // once the user grants one.
        if (fine || coarse) startTrackingService()
        else locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    private fun ensureNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33. Older versions return
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun startTrackingService() {
        // Uses a foreground start with the START action. The stop path below sends its action
        // through a plain startService.
        ContextCompat.startForegroundService(this, Intent(this, LocationForegroundService::class.java).apply {
            action = LocationForegroundService.ACTION_START_LOCATION
        })
    }

    private fun stopTrackingService() {
        // Stopping sends an intent with the STOP action rather than calling stopService, so the
        // service handles its own shutdown.
        startService(Intent(this, LocationForegroundService::class.java).apply {
            action = LocationForegroundService.ACTION_STOP_LOCATION
        })
    }

    private fun syncPushToken() {
        // A blank token is ignored. A valid one is stored first, then the worker is scheduled to
        // send it to the server.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (token.isNotBlank()) {
                sessionManager.setFcmToken(token)
                FcmTokenSyncWorker.schedule(this)
            }
        }
    }

    fun openOrderDetail(orderId: Int) {
        // Passes only the order id. OrderDetailActivity loads the rest itself.
        startActivity(Intent(this, OrderDetailActivity::class.java).putExtra(OrderDetailActivity.EXTRA_ORDER_ID, orderId))
    }

    fun logout() {
        // The token is read before anything is cleared, because sessionManager.logout below may
        // remove it.
        val token = sessionManager.getApiToken()
        // Tracking and the socket stop right away. The server logout runs on the IO dispatcher,
        // and the session is cleared only after that call returns.
        stopTrackingService()
        webSocketManager.disconnect()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { apiService.logout(token) }
            sessionManager.logout()
            routeToLogin()
        }
    }

    private fun routeToLogin() {
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // Clearing the task removes this activity from the back stack, so back from login does
            // not return to the dashboard.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    private fun currency(value: Double): String =
        NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)
}
