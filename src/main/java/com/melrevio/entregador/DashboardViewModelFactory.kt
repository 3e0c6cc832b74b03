/*
 * Supplies a DashboardViewModel built from the given ApiService and token for any requested class,
 * so it is only meant for screens asking for that view model.
 */
package com.melrevio.entregador

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.viewmodel.DashboardViewModel

class DashboardViewModelFactory(
    private val apiService: ApiService,
    private val token: String
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DashboardViewModel(apiService, token) as T
    }
}
