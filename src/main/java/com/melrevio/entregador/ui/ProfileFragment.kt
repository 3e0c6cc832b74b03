/*
 * Shows the driver's profile and running totals and offers logout. Name, store, phone, vehicle and
 * proof mode are read once from SessionManager when the view is created. The totals come from the
 * activity-scoped DashboardViewModel, and this fragment requests them itself through
 * loadDashboardStats. A logout is confirmed in a dialog and then handed to the host
 * DashboardActivity.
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
import com.melrevio.entregador.databinding.FragmentProfileBinding
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.formatPhone
import com.melrevio.entregador.viewmodel.DashboardViewModel
import java.text.NumberFormat
import java.util.Locale

class ProfileFragment : Fragment() {

    private var _binding: FragmentProfileBinding? = null
    private val binding get() = _binding!!

    private lateinit var viewModel: DashboardViewModel
    private lateinit var sessionManager: SessionManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sessionManager = SessionManager(requireContext())
        viewModel = ViewModelProvider(requireActivity())[DashboardViewModel::class.java]

        populateProfile()
        observeStats()

        binding.btnLogout.setOnClickListener { confirmLogout() }

        viewModel.loadDashboardStats()
    }

    private fun populateProfile() {
        // A blank stored name falls back to the placeholder string.
        binding.tvDriverName.text = sessionManager.driverName.ifBlank { getString(R.string.driver_name_placeholder) }
        binding.tvStore.text = sessionManager.storeName
        // formatPhone runs after the fallback, so the "not informed" text is passed through it as
        // well.
        binding.tvDriverPhone.text = sessionManager.driverPhone.ifBlank { getString(R.string.not_informed) }.formatPhone()
        // Joins whatever is present: "Moto" and "ABC1D23" give "Moto • ABC1D23", a plate alone
        // gives just the plate, and both blank give the not_informed string.
        binding.tvDriverVehicle.text = buildString {
            val vehicle = sessionManager.driverVehicle
            val plate = sessionManager.driverPlate
            if (vehicle.isNotBlank()) append(vehicle)
            if (plate.isNotBlank()) {
                if (vehicle.isNotBlank()) append(" • ")
                append(plate)
            }
            if (isEmpty()) append(getString(R.string.not_informed))
        }
        binding.tvProofMode.text = if (sessionManager.proofRequired) {
            "Foto obrigatória antes de finalizar"
        } else {
            "Foto opcional, disponível em cada entrega"
        }
        binding.tvAppVersion.text = "Versão 1.0.1"
    }

    private fun observeStats() {
        viewModel.dashboardStats.observe(viewLifecycleOwner) { stats ->
            binding.tvTotalDeliveries.text = stats.totalDeliveries.toString()
            binding.tvTotalDays.text = stats.totalDays.toString()
            // This label shows monthEarnings, not a sum over all days.
            binding.tvTotalEarnings.text = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(stats.monthEarnings)
        }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.logout_confirm_title))
            .setMessage(getString(R.string.logout_confirm_message))
            .setPositiveButton(getString(R.string.logout)) { _, _ -> doLogout() }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun doLogout() {
        (activity as? DashboardActivity)?.logout()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding with the view so the fragment does not keep the destroyed layout in
        // memory.
        _binding = null
    }
}
