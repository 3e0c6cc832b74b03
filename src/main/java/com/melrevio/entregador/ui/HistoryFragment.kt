/*
 * Shows the driver's day-by-day earnings history with week and month totals, using a
 * DashboardViewModel scoped to the host activity. onViewCreated wires the list adapter, observes
 * the history state and the stats, then requests a history load. Swipe-to-refresh requests the
 * load again. Each history state switches which of the progress bar, list, empty text or error
 * text is shown. Tapping a day opens EarningsDayDetailActivity for that date.
 */
package com.melrevio.entregador.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.melrevio.entregador.EarningsDayDetailActivity
import com.melrevio.entregador.adapter.EarningsDayAdapter
import com.melrevio.entregador.databinding.FragmentHistoryBinding
import com.melrevio.entregador.util.gone
import com.melrevio.entregador.util.visible
import com.melrevio.entregador.viewmodel.DashboardViewModel
import java.text.NumberFormat
import java.util.Locale

class HistoryFragment : Fragment() {

    private var _binding: FragmentHistoryBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: DashboardViewModel
    private lateinit var adapter: EarningsDayAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to requireActivity() gives this fragment the same ViewModel instance as the
        // activity's other fragments, so state loaded by one is seen by the other.
        viewModel = ViewModelProvider(requireActivity())[DashboardViewModel::class.java]

        setupRecyclerView()
        observeEarningsHistory()
        // No stats load is requested in this fragment, so these two totals change only when
        // dashboardStats emits.
        viewModel.dashboardStats.observe(viewLifecycleOwner) { stats ->
            binding.tvWeekEarnings.text = currency(stats.weekEarnings)
            binding.tvMonthEarnings.text = currency(stats.monthEarnings)
        }

        binding.swipeRefresh.setOnRefreshListener {
            viewModel.loadEarningsHistory()
        }

        // Runs on every view creation, so coming back to this screen fetches the history again.
        viewModel.loadEarningsHistory()
    }

    private fun setupRecyclerView() {
        // Only the day's date is passed to the detail screen, as the EXTRA_DATE extra.
        adapter = EarningsDayAdapter { day ->
            startActivity(
                Intent(requireContext(), EarningsDayDetailActivity::class.java)
                    .putExtra(EarningsDayDetailActivity.EXTRA_DATE, day.date)
            )
        }
        binding.recyclerView.adapter = adapter
    }

    private fun observeEarningsHistory() {
        viewModel.earningsHistoryState.observe(viewLifecycleOwner) { state ->
            binding.swipeRefresh.isRefreshing = false
            // Every branch sets all four views, so exactly one of progress, list, empty text or
            // error text stays visible.
            when (state) {
                is DashboardViewModel.EarningsState.Loading -> {
                    binding.progressBar.visible()
                    binding.recyclerView.gone()
                    binding.tvEmpty.gone()
                    binding.tvError.gone()
                }

                is DashboardViewModel.EarningsState.Success -> {
                    binding.progressBar.gone()
                    binding.recyclerView.visible()
                    binding.tvEmpty.gone()
                    binding.tvError.gone()
                    adapter.submitList(state.days)
                }

                is DashboardViewModel.EarningsState.Empty -> {
                    binding.progressBar.gone()
                    binding.recyclerView.gone()
                    binding.tvEmpty.visible()
                    binding.tvError.gone()
                    // Clears old rows so an earlier list does not show for a moment if a later
                    // Success makes the list visible again.
                    adapter.submitList(emptyList())
                }

                is DashboardViewModel.EarningsState.Error -> {
                    binding.progressBar.gone()
                    binding.recyclerView.gone()
                    binding.tvEmpty.gone()
                    binding.tvError.visible()
                    // On error the adapter keeps its previous rows; they are only hidden.
                    binding.tvError.text = state.message
                }
            }
        }
    }

    /**
     * Uses Brazilian real formatting; for example, 1234.5 becomes "R$ 1.234,50".
     */
    private fun currency(value: Double): String =
        NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(value)

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is dropped here to stop holding the
        // destroyed view hierarchy.
        _binding = null
    }
}
