/*
 * Holds the delivery driver's dashboard state as LiveData: active, available and past orders,
 * earnings days, summary stats, config, online status, order acceptance and an advice text. Most
 * loaders first publish Loading on the caller's thread. Each loader then runs one ApiService call
 * on Dispatchers.IO inside viewModelScope and publishes Success, Empty or Error afterwards. The
 * online flag decides whether available orders are fetched at all, and accepting an order reloads
 * both order lists. When the remote insight is missing or fails, the advice text is built locally
 * from the current order counts and the device hour.
 */
package com.melrevio.entregador.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrevio.entregador.model.DashboardStats
import com.melrevio.entregador.model.DriverConfig
import com.melrevio.entregador.model.EarningsDay
import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService
import com.google.gson.Gson
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The token given here is passed on every ApiService request. Public methods assign LiveData
 * values directly, so they must be called on the main thread.
 */
class DashboardViewModel(
    private val apiService: ApiService,
    private val token: String
) : ViewModel() {

    /**
     * Shared by three lists (active, available and history), each with its own LiveData.
     */
    sealed class UiState {
        object Loading : UiState()
        object Empty : UiState()
        data class Success(val orders: List<Order>) : UiState()
        data class Error(val message: String) : UiState()
    }

    sealed class EarningsState {
        object Loading : EarningsState()
        object Empty : EarningsState()
        data class Success(val days: List<EarningsDay>) : EarningsState()
        data class Error(val message: String) : EarningsState()
    }

    /**
     * requestAiInsights always settles on Success, falling back to local text, so Error is not
     * produced by the shown methods.
     */
    sealed class AiState {
        object Idle : AiState()
        object Loading : AiState()
        data class Success(val message: String) : AiState()
        data class Error(val message: String) : AiState()
    }

    private val _uiState = MutableLiveData<UiState>()
    val uiState: LiveData<UiState> = _uiState

    /**
     * Has no initial value, so observers get nothing until the first load or the first online
     * toggle.
     */
    private val _availableState = MutableLiveData<UiState>()

    private val _historyState = MutableLiveData<UiState>()
    val historyState: LiveData<UiState> = _historyState

    private val _earningsHistoryState = MutableLiveData<EarningsState>()
    val earningsHistoryState: LiveData<EarningsState> = _earningsHistoryState

    val availableState: LiveData<UiState> = _availableState

    /**
     * Starts false, so available orders stay Empty until setOnlineStatus or setOnlineState marks
     * the driver online.
     */
    private val _isOnline = MutableLiveData<Boolean>(false)
    val isOnline: LiveData<Boolean> = _isOnline

    /**
     * On failure the online flag keeps its old value; only this result reports the error.
     */
    private val _onlineToggleResult = MutableLiveData<Result<Boolean>>()
    val onlineToggleResult: LiveData<Result<Boolean>> = _onlineToggleResult

    /**
     * Loading carries the order id so the UI can tell which order is in progress. Success may hold
     * null when the response has no parsable "order".
     */
    sealed class AcceptState {
        object Idle : AcceptState()
        data class Loading(val orderId: Int) : AcceptState()
        data class Success(val order: Order?) : AcceptState()
        data class Error(val message: String) : AcceptState()
    }

    private val _acceptState = MutableLiveData<AcceptState>(AcceptState.Idle)
    val acceptState: LiveData<AcceptState> = _acceptState

    /**
     * Starts with a default instance, so observers have a value before the first fetch and after
     * any failed one.
     */
    private val _dashboardStats = MutableLiveData<DashboardStats>(DashboardStats())
    val dashboardStats: LiveData<DashboardStats> = _dashboardStats

    private val _config = MutableLiveData<DriverConfig>()
    val config: LiveData<DriverConfig> = _config

    private val _aiState = MutableLiveData<AiState>(AiState.Idle)
    val aiState: LiveData<AiState> = _aiState

    /**
     * Active orders and stats are always reloaded, available orders only when online, and history
     * only on request. For example, offline with includeHistory false sends two requests.
     */
    fun refreshAll(includeHistory: Boolean = false) {
        loadActiveOrders()
        if (_isOnline.value == true) {
            loadAvailableOrders()
        }
        loadDashboardStats()
        if (includeHistory) loadHistory()
    }

    /**
     * Any exception thrown by the request becomes Error. An empty list becomes Empty rather than
     * Success with no items.
     */
    fun loadActiveOrders() {
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { apiService.getActiveOrders(token) }
            }.onSuccess { orders ->
                _uiState.value = if (orders.isEmpty()) UiState.Empty else UiState.Success(orders)
            }.onFailure { e ->
                _uiState.value = UiState.Error(userMessage(e, "Erro ao carregar pedidos"))
            }
        }
    }

    fun loadAvailableOrders() {
        // Offline returns at once with Empty and sends no request.
        if (_isOnline.value != true) {
            _availableState.value = UiState.Empty
            return
        }
        _availableState.value = UiState.Loading
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { apiService.getAvailableOrders(token) }
            }.onSuccess { orders ->
                _availableState.value = if (orders.isEmpty()) UiState.Empty else UiState.Success(orders)
            }.onFailure { e ->
                _availableState.value = UiState.Error(
                    userMessage(e, "Erro ao carregar pedidos disponíveis")
                )
            }
        }
    }

    fun acceptOrder(orderId: Int) {
        _acceptState.value = AcceptState.Loading(orderId)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val response = apiService.acceptOrder(token, orderId)
                    // The key is used only when it holds a JSON object; otherwise dispatch is
                    // null, required is false and no retry happens.
                    val dispatch = response.get("ifood_dispatch")
                        ?.takeIf { it.isJsonObject }
                        ?.asJsonObject
                    // Comparing with true turns a missing key or null into false.
                    val required = dispatch?.get("required")?.asBoolean == true
                    val ok = dispatch?.get("ok")?.asBoolean == true
                    // Dispatch still pending on the server: try once more, ignoring failures
                    if (required && !ok) {
                        // The retry's outcome is discarded, and the accept response is still
                        // returned unchanged.
                        runCatching { apiService.dispatchIfoodOrder(token, orderId) }
                    }
                    response
                }
            }.onSuccess { response ->
                val order = response.get("order")?.let {
                    // A parse failure gives a null order instead of an error, so the acceptance
                    // still counts as Success.
                    runCatching { Gson().fromJson(it, Order::class.java) }.getOrNull()
                }
                _acceptState.value = AcceptState.Success(order)
                // Both lists reload so the accepted order can leave the available list and appear
                // among active ones. If offline, the available list is simply set to Empty.
                loadAvailableOrders()
                loadActiveOrders()
            }.onFailure { e ->
                _acceptState.value = AcceptState.Error(userMessage(e, "Erro ao aceitar pedido"))
            }
        }
    }

    /**
     * Returns to Idle so an observer registering later does not receive the last outcome again.
     */
    fun resetAcceptState() { _acceptState.value = AcceptState.Idle }

    fun loadHistory() {
        _historyState.value = UiState.Loading
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { apiService.getHistory(token) }
            }.onSuccess { orders ->
                _historyState.value = if (orders.isEmpty()) UiState.Empty else UiState.Success(orders)
            }.onFailure { e ->
                _historyState.value = UiState.Error(userMessage(e, "Erro ao carregar histórico"))
            }
        }
    }

    fun loadEarningsHistory() {
        _earningsHistoryState.value = EarningsState.Loading
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { apiService.getEarningsHistory(token) } }
                .onSuccess { days ->
                    _earningsHistoryState.value = if (days.isEmpty()) EarningsState.Empty else EarningsState.Success(days)
                }
                .onFailure { e ->
                    _earningsHistoryState.value = EarningsState.Error(userMessage(e, "Erro ao carregar ganhos"))
                }
        }
    }

    /**
     * Sets no Loading state and ignores failures, keeping the previous stats.
     */
    fun loadDashboardStats() {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { apiService.getDashboardStats(token) }
            }.onSuccess { stats ->
                _dashboardStats.value = stats
            }
        }
    }

    /**
     * Failures are ignored; config stays unset until the first successful fetch.
     */
    fun loadConfig() {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { apiService.getConfig(token) }
            }.onSuccess { cfg ->
                _config.value = cfg
            }
        }
    }

    /**
     * Local state changes only after the server accepts the new status. Going offline empties the
     * available list, and stats reload in both directions.
     */
    fun setOnlineStatus(online: Boolean) {
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { apiService.setStatus(token, online) }
            }.onSuccess {
                _isOnline.value = online
                _onlineToggleResult.value = Result.success(online)
                if (online) loadAvailableOrders() else _availableState.value = UiState.Empty
                loadDashboardStats()
            }.onFailure { e ->
                _onlineToggleResult.value = Result.failure(e)
            }
        }
    }

    /**
     * Updates the flag locally only: no request is sent, and the available list is neither loaded
     * nor cleared.
     */
    fun setOnlineState(online: Boolean) {
        _isOnline.value = online
    }

    fun requestAiInsights() {
        _aiState.value = AiState.Loading
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) { apiService.getAiInsights(token) }
            }.onSuccess { message ->
                // Blank or "service unavailable" answers fall back to local advice
                val unusable = message.isNullOrBlank() || listOf(
                    "não foi possível",
                    "nao foi possivel",
                    "não configurado",
                    "nao configurado",
                    "indisponível",
                    "indisponivel"
                ).any { message.lowercase().contains(it) }
                // Matching is case-insensitive through lowercase(). For example, "Serviço
                // INDISPONÍVEL" contains "indisponível" once lowercased and yields local advice.
                val resolved = if (unusable) localLogisticsAdvice() else message
                _aiState.value = AiState.Success(resolved)
            }.onFailure {
                // A failed request also ends in Success with local advice, never in Error.
                _aiState.value = AiState.Success(localLogisticsAdvice())
            }
        }
    }

    private fun localLogisticsAdvice(): String {
        // Counts come from the current LiveData values; Loading, Empty or Error count as 0.
        val active = (uiState.value as? UiState.Success)?.orders?.size ?: 0
        val available = (availableState.value as? UiState.Success)?.orders?.size ?: 0
        // Uses the device's local hour, from 0 to 23.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Ranges are inclusive of whole hours: 11..13 covers 11:00 through 13:59, while 6–10,
        // 14–17, 22 and 23 fall to the default tip.
        val mealPeriod = when (hour) {
            in 11..13 -> "Horário de almoço: confirme retirada e endereço antes de sair para evitar retorno à loja."
            in 18..21 -> "Pico do jantar: priorize o pedido mais antigo e mantenha o cliente informado sobre a chegada."
            in 0..5 -> "Madrugada: prefira vias iluminadas e faça a confirmação da entrega em local seguro."
            else -> "Mantenha o celular carregando e confira combustível antes de iniciar a próxima rota."
        }
        // Active deliveries take precedence over available ones. With 0 active and 3 available,
        // the third branch gives "Existem 3 pedidos disponíveis".
        val volume = when {
            active > 1 -> "Você tem $active entregas ativas: siga a sequência do mapa e confirme cada etapa antes da próxima."
            active == 1 -> "Há 1 entrega ativa: valide pagamento, observações e número do endereço antes de chegar."
            available > 0 -> "Existem $available pedidos disponíveis: aceite somente quando estiver pronto para sair."
            else -> "Sem corrida ativa agora: permaneça em uma área segura e próxima da loja."
        }

        // The result is a title line followed by three numbered tips: volume, meal period and
        // recentring.
        return """Assistente Pedit

1. $volume
2. $mealPeriod
3. Use o botão de recentralizar se a rota sair da posição de navegação.""".trimIndent()
    }

    fun resetAiState() {
        _aiState.value = AiState.Idle
    }

    /**
     * Prefers the exception's own message. A null or blank message, such as "", falls back to the
     * given default.
     */
    private fun userMessage(throwable: Throwable, fallback: String): String {
        return throwable.message?.takeIf { it.isNotBlank() } ?: fallback
    }
}
