/*
 * Shows one day's earnings summary and its order list for a date passed in the launching intent.
 * onCreate checks the date, builds the session, API client and adapter, then calls loadReport,
 * which fetches the report off the main thread and passes it to renderReport. renderReport reads
 * the totals through numberField and countField, which turn missing or unreadable values into
 * zero, and shows or hides optional rows based on those values. apiService and sessionManager must
 * be assigned before loadReport runs, because its coroutine reads both.
 */
package com.melrevio.entregador

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.melrevio.entregador.adapter.OrderAdapter
import com.melrevio.entregador.databinding.ActivityEarningsDayDetailBinding
import com.melrevio.entregador.network.ApiService
import com.melrevio.entregador.util.SessionManager
import com.melrevio.entregador.util.gone
import com.melrevio.entregador.util.visible
import com.google.gson.JsonObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class EarningsDayDetailActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key whose value is read as a yyyy-MM-dd string by formatDateLabel and sent
         * unchanged to getDailyReport.
         */
        const val EXTRA_DATE = "extra_date"
    }

    private lateinit var binding: ActivityEarningsDayDetailBinding
    private lateinit var adapter: OrderAdapter
    internal lateinit var apiService: ApiService
    internal lateinit var sessionManager: SessionManager

    /**
     * Formats amounts in Brazilian real style, with a comma as the decimal separator.
     */
    private val currency = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEarningsDayDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val date = intent.getStringExtra(EXTRA_DATE)
        // A null or blank date closes the screen before any client or adapter is built, so the
        // rest of onCreate never runs without a date.
        if (date.isNullOrBlank()) {
            finish()
            return
        }

        binding.tvDate.text = formatDateLabel(date)
        binding.btnBack.setOnClickListener { finish() }

        sessionManager = SessionManager(this)
        apiService = ApiService(
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build()
        )

        // Tapping an order opens OrderDetailActivity with that order's id as the extra.
        adapter = OrderAdapter(true) { order ->
            startActivity(
                Intent(this, OrderDetailActivity::class.java)
                    .putExtra(OrderDetailActivity.EXTRA_ORDER_ID, order.id)
            )
        }
        binding.recyclerView.adapter = adapter

        loadReport(date)
    }

    private fun loadReport(date: String) {
        binding.progressBar.visible()
        binding.tvError.gone()

        // Tied to lifecycleScope, so the request is cancelled when the activity is destroyed, and
        // the callbacks update views on the main thread.
        lifecycleScope.launch {
            runCatching {
                // Only the request runs on the IO dispatcher. runCatching turns any exception,
                // including one from reading the token, into the onFailure branch.
                withContext(Dispatchers.IO) {
                    apiService.getDailyReport(sessionManager.getApiToken(), date)
                }
            }.onSuccess { report ->
                binding.progressBar.gone()
                renderReport(report)
            }.onFailure { error ->
                binding.progressBar.gone()
                binding.tvError.visible()
                // Uses a fixed Portuguese message when the exception has no message of its own.
                binding.tvError.text = error.message ?: "Erro ao carregar o resumo do dia."
            }
        }
    }

    private fun renderReport(report: JsonObject) {
        // A missing totals object is replaced by an empty one, so every field below reads as zero
        // instead of failing.
        val totals = report.getAsJsonObject("totals") ?: JsonObject()

        val deliveries = countField(totals, "deliveries")
        val taxas = numberField(totals, "total_fees")
        val diaria = numberField(totals, "total_daily")
        val ajustes = numberField(totals, "total_adjustments")
        val totalRecebido = numberField(totals, "total_driver_earnings")
        val dinheiroNaMao = numberField(totals, "cash_in_hand")

        binding.tvDeliveriesCount.text = deliveries.toString()
        binding.tvFees.text = currency.format(taxas)
        binding.tvTotalEarnings.text = currency.format(totalRecebido)

        // The daily-rate row shows only for positive values; zero or a negative value hides it.
        if (diaria > 0) {
            binding.rowDaily.visible()
            binding.tvDaily.text = currency.format(diaria)
        } else {
            binding.rowDaily.gone()
        }

        // Any nonzero adjustment is shown, negatives included, so -5.0 appears as a negative
        // amount.
        if (ajustes == 0.0) {
            binding.rowAdjustments.gone()
        } else {
            binding.rowAdjustments.visible()
            binding.tvAdjustments.text = currency.format(ajustes)
        }

        // Cash in hand shows only when positive, with a note telling the driver to pass it on to
        // the store.
        if (dinheiroNaMao > 0) {
            binding.rowCash.visible()
            binding.tvCash.text = currency.format(dinheiroNaMao) + " (repassar à loja)"
        } else {
            binding.rowCash.gone()
        }

        // When the parsed order list is empty, the list is hidden and the empty-state message
        // shown instead.
        val orders = apiService.ordersFromReport(report)
        adapter.submitList(orders)
        if (orders.isEmpty()) {
            binding.recyclerView.gone()
            binding.tvEmptyOrders.visible()
        } else {
            binding.recyclerView.visible()
            binding.tvEmptyOrders.gone()
        }
    }

    private fun numberField(obj: JsonObject, key: String): Double {
        // A missing key gives 0.0, and a JSON null, object or non-numeric string makes asDouble
        // throw, which getOrDefault also turns into 0.0.
        return runCatching { obj.get(key)?.asDouble ?: 0.0 }.getOrDefault(0.0)
    }

    private fun countField(obj: JsonObject, key: String): Int {
        // Uses the same fallback as numberField: a missing or unreadable count becomes 0.
        return runCatching { obj.get(key)?.asInt ?: 0 }.getOrDefault(0)
    }

    private fun formatDateLabel(date: String): String {
        return try {
            // The input is parsed with Locale.US so device locale settings do not affect it, and a
            // null parse result returns the raw string.
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)
                ?: return date
            // Produces a label such as weekday, day 'de' month in Portuguese, capitalising the
            // first letter because pt-BR weekday names are lowercase.
            SimpleDateFormat("EEEE, d 'de' MMMM", Locale("pt", "BR")).format(parsed)
                .replaceFirstChar { it.uppercase() }
        } catch (e: Throwable) {
            // Input that cannot be parsed is shown exactly as received.
            date
        }
    }
}
