package com.melrevio.entregador.util

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

/**
 * Torna a View visível.
 */
fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Esconde a View (não ocupa espaço).
 */
fun View.gone() {
    visibility = View.GONE
}

/**
 * Torna a View invisível (ocupa espaço, mas não aparece).
 */
fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Verifica se a View está visível.
 */
fun View.isVisible(): Boolean = visibility == View.VISIBLE

/**
 * Mostra um Toast curto.
 */
fun Context.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, message, duration).show()
}

/**
 * Mostra um Toast curto a partir do Fragment.
 */
fun Fragment.toast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    // requireContext() throws IllegalStateException when the Fragment is not attached.
    requireContext().toast(message, duration)
}

/**
 * Mostra um Snackbar simples.
 */
fun View.snack(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    Snackbar.make(this, message, duration).show()
}

/**
 * Mostra um Snackbar com ação.
 */
fun View.snackAction(
    message: String,
    actionLabel: String,
    action: () -> Unit
) {
    // LENGTH_INDEFINITE keeps the Snackbar until the action is tapped or it is dismissed.
    Snackbar.make(this, message, Snackbar.LENGTH_INDEFINITE)
        .setAction(actionLabel) { action() }
        .show()
}

/**
 * Formata um número de telefone.
 * Exemplo: "1234567890" -> "(12) 3456-7890"
 * Exemplo: "12345678901" -> "(12) 34567-8901"
 */
fun String.formatPhone(): String {
    // Only digits are kept, so "(12) 3456-7890" and "12 3456 7890" format the same way.
    val digits = this.filter { it.isDigit() }
    // Any other digit count returns the input unchanged, not the stripped digits, so a number with
    // a country code stays as typed.
    return when (digits.length) {
        10 -> {
            // (XX) XXXX-XXXX
            val area = digits.substring(0, 2)
            val first = digits.substring(2, 6)
            val second = digits.substring(6)
            "($area) $first-$second"
        }
        11 -> {
            // (XX) XXXXX-XXXX
            val area = digits.substring(0, 2)
            val first = digits.substring(2, 7)
            val second = digits.substring(7)
            "($area) $first-$second"
        }
        else -> this // Retorna original se não for um formato conhecido
    }
}

/**
 * Formata um valor Double como moeda (R$) com duas casas decimais,
 * usando o locale padrão do dispositivo.
 */
fun Double.formatAsCurrency(): String {
    // String.format uses the device default locale, so 3.5 gives "R$ 3,50" in pt-BR and "R$ 3.50"
    // in en-US.
    return "R$ %.2f".format(this)
}

/**
 * Traduz códigos de status internos para textos amigáveis ao usuário
 */
fun String.toStatusLabel(): String {
    return when (this) {
        "pendente" -> "Pendente"
        "coletado" -> "Coletado"
        "cancelado" -> "Cancelado"
        "entregue" -> "Entregue"
        
        "pending" -> "Disponível"
        "assigned" -> "A Caminho da Loja"
        "arrived_at_store" -> "Na Loja"
        "picked_up" -> "Em Rota"
        "em_rota" -> "Em Rota"
        "delivered" -> "Entregue"
        "canceled", "cancelled" -> "Cancelado"
        
        else -> this.replace("_", " ").replaceFirstChar { 
            // Locale.ROOT makes the uppercasing the same on every device; "out_for_delivery"
            // becomes "Out for delivery".
            it.uppercase(Locale.ROOT)
        }
    }
}
