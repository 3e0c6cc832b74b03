/*
 * Supplies OrderDetailViewModel instances, built from the held ApiService and token, to a
 * ViewModelProvider.
 */
package com.melrevio.entregador

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.viewmodel.OrderDetailViewModel

class OrderDetailViewModelFactory(
    private val apiService: ApiService,
    private val token: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored, so every request gets an OrderDetailViewModel.
        return OrderDetailViewModel(apiService, token) as T
    }
}
