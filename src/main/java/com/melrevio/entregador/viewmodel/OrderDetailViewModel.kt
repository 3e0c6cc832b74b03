/*
 * Loads one order and changes order statuses through the API service, and publishes progress as
 * LiveData for observers. Each network call runs on the IO dispatcher inside viewModelScope, and
 * state is set back on the main dispatcher. Status changes report through statusUpdateState. On
 * success they call loadOrder, so uiState goes through Loading again and then shows the server's
 * copy of the order.
 */
package com.melrevio.entregador.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.melrevio.entregador.model.Order
import com.melrevio.entregador.network.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrderDetailViewModel(
    private val apiService: ApiService,
    private val token: String
) : ViewModel() {

    private val _uiState = MutableLiveData<UiState>()
    val uiState: LiveData<UiState> get() = _uiState

    /**
     * Starts as Idle, while uiState holds no value until loadOrder first runs.
     */
    private val _statusUpdateState = MutableLiveData<StatusUpdateState>(StatusUpdateState.Idle)
    val statusUpdateState: LiveData<StatusUpdateState> get() = _statusUpdateState

    sealed class UiState {
        object Loading : UiState()
        data class Success(val order: Order) : UiState()
        data class Error(val message: String) : UiState()
    }

    sealed class StatusUpdateState {
        object Idle : StatusUpdateState()
        object Loading : StatusUpdateState()
        data class Success(val newStatus: String) : StatusUpdateState()
        data class Error(val message: String) : StatusUpdateState()
    }

    fun loadOrder(orderId: Int) {
        // Set synchronously before the launch, so observers see Loading before the request starts.
        _uiState.value = UiState.Loading
        viewModelScope.launch {
            try {
                val order = withContext(Dispatchers.IO) {
                    apiService.getOrderDetail(token, orderId)
                }
                _uiState.value = UiState.Success(order)
            } catch (e: Exception) {
                // Any exception from the request becomes Error, and a null message falls back to
                // the default text.
                _uiState.value = UiState.Error(e.message ?: "Erro ao carregar pedido")
            }
        }
    }

    /**
     * Atualiza o status de um pedido específico.
     * Após sucesso, recarrega o pedido do servidor.
     */
    fun updateStatus(orderId: Int, newStatus: String) {
        _statusUpdateState.value = StatusUpdateState.Loading
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    apiService.updateOrderStatus(token, orderId, newStatus)
                }
                _statusUpdateState.value = StatusUpdateState.Success(newStatus)
                // The reload is reached only if the update returned without throwing, so a failure
                // leaves uiState unchanged.
                loadOrder(orderId)
            } catch (e: Exception) {
                _statusUpdateState.value = StatusUpdateState.Error(e.message ?: "Erro ao atualizar status")
            }
        }
    }

    /**
     * Atualiza o status de vários pedidos, um a um.
     * Após sucesso, recarrega o pedido indicado por reloadOrderId.
     */
    fun updateStatusBatch(orderIds: List<Int>, newStatus: String, reloadOrderId: Int) {
        _statusUpdateState.value = StatusUpdateState.Loading
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Ids are updated one after another. If one call throws, the rest are skipped,
                    // but the orders already updated stay changed. An empty list still reports
                    // Success and reloads.
                    orderIds.forEach { id ->
                        apiService.updateOrderStatus(token, id, newStatus)
                    }
                }
                _statusUpdateState.value = StatusUpdateState.Success(newStatus)
                // Only this one order is fetched again, and it need not be one of orderIds.
                loadOrder(reloadOrderId)
            } catch (e: Exception) {
                _statusUpdateState.value = StatusUpdateState.Error(e.message ?: "Erro ao atualizar status")
            }
        }
    }

    fun resetStatusUpdateState() {
        _statusUpdateState.value = StatusUpdateState.Idle
    }
}
