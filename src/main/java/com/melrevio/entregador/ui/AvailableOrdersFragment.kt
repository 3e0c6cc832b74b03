/*
 * Shows the orders the shared DashboardViewModel reports as available and lets the courier open or
 * accept one. onViewCreated builds the adapter, registers observers on two view-model states,
 * wires pull-to-refresh and then asks for a load. Tapping a row opens the order detail. Accepting
 * first asks for confirmation, and the outcome comes back through acceptState, which the view
 * model resets once handled.
 */
package com.melrevio.entregador.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.melrevio.entregador.DashboardActivity
import com.melrevio.entregador.R
import com.melrevio.entregador.adapter.AvailableOrderAdapter
import com.melrevio.entregador.databinding.FragmentAvailableOrdersBinding
import com.melrevio.entregador.util.gone
import com.melrevio.entregador.util.toast
import com.melrevio.entregador.util.visible
import com.melrevio.entregador.viewmodel.DashboardViewModel

/**
 * Lista os pedidos disponíveis do Dashboard.
 *
 * Oferece pull-to-refresh, aceite com confirmação e abertura do detalhe do pedido.
 */
class AvailableOrdersFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding accessor throws outside
     * that window.
     */
    private var _binding: FragmentAvailableOrdersBinding? = null
    private val binding get() = _binding!!

    private lateinit var viewModel: DashboardViewModel
    private lateinit var adapter: AvailableOrderAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentAvailableOrdersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the host activity, so the view model and its states outlive this view and are
        // shared with whatever else the activity hosts.
        viewModel = ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)

        // The adapter must exist before the observers can hand it a list, since it is lateinit.
        setupRecyclerView()
        observeViewModel()

        // Pull-to-refresh
        binding.swipeRefresh.setColorSchemeResources(R.color.primary)
        binding.swipeRefresh.setOnRefreshListener { viewModel.loadAvailableOrders() }

        viewModel.loadAvailableOrders()
    }

    private fun setupRecyclerView() {
        // The first callback opens the detail and the second accepts. If the fragment is not
        // inside DashboardActivity, the safe cast makes a tap do nothing. Only the positive button
        // calls acceptOrder; Cancelar just dismisses the dialog.
        adapter = AvailableOrderAdapter(
            { order ->
                (activity as? DashboardActivity)?.openOrderDetail(order.id)
            },
            { order ->
                AlertDialog.Builder(requireContext())
                    .setTitle("Aceitar Pedido #${order.id}")
                    .setMessage("Deseja aceitar este pedido para ${order.displayCustomerName}?")
                    .setPositiveButton("Aceitar") { _, _ ->
                        viewModel.acceptOrder(order.id)
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        )
        binding.recyclerView.adapter = adapter
    }

    private fun observeViewModel() {
        // The swipe spinner is stopped on every state, Loading included, so a refresh shows
        // progressBar instead.
        viewModel.availableState.observe(viewLifecycleOwner) { state ->
            binding.swipeRefresh.isRefreshing = false
            when (state) {
                is DashboardViewModel.UiState.Loading -> {
                    binding.progressBar.visible()
                    binding.recyclerView.gone()
                    binding.tvEmpty.gone()
                    binding.tvError.gone()
                }
                is DashboardViewModel.UiState.Success -> {
                    binding.progressBar.gone()
                    binding.recyclerView.visible()
                    binding.tvEmpty.gone()
                    binding.tvError.gone()
                    adapter.submitList(state.orders)
                }
                is DashboardViewModel.UiState.Empty -> {
                    binding.progressBar.gone()
                    binding.recyclerView.gone()
                    binding.tvEmpty.visible()
                    binding.tvError.gone()
                    // Clears the old rows so they cannot reappear when the list is shown again.
                    adapter.submitList(emptyList())
                }
                is DashboardViewModel.UiState.Error -> {
                    binding.progressBar.gone()
                    binding.recyclerView.gone()
                    binding.tvEmpty.gone()
                    // The adapter keeps its previous items here; only the message view is shown.
                    binding.tvError.visible()
                    binding.tvError.text = state.message
                }
            }
        }

        viewModel.acceptState.observe(viewLifecycleOwner) { state ->
            when (state) {
                is DashboardViewModel.AcceptState.Success -> {
                    toast("Pedido aceito com sucesso!")
                    // Navigation happens only for a positive id. A null order or an id of 0 still
                    // gets the toast.
                    state.order?.id?.takeIf { it > 0 }?.let { orderId ->
                        (activity as? DashboardActivity)?.openOrderDetail(orderId)
                    }
                    // LiveData gives its latest value to each new observer, so the state is reset
                    // after handling to keep a recreated view from repeating the toast and
                    // navigation.
                    viewModel.resetAcceptState()
                }
                is DashboardViewModel.AcceptState.Error -> {
                    toast(state.message)
                    viewModel.resetAcceptState()
                }
                else -> {}
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the view references are dropped here.
        _binding = null
    }
}
