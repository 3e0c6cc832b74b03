/*
 * Adapts a plain Kotlin function into a lifecycle Observer; wrappers around the same function
 * compare equal and share a hash code.
 */
package com.melrevio.entregador.ui

import androidx.lifecycle.Observer

private class ObserverFunctionWrapper<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) { function(value) }
    override fun equals(other: Any?): Boolean {
        return (other is ObserverFunctionWrapper<*>) && function == other.function
    }
    override fun hashCode(): Int = function.hashCode()
}
