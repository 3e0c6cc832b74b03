/*
 * Throttles location pings app-wide by letting a caller proceed only once the given interval has
 * passed since the last accepted timestamp.
 */
package com.melrevio.entregador.util

import java.util.concurrent.atomic.AtomicLong

/** Evita pings de localização repetidos dentro do intervalo mínimo. */
internal object LocationSyncGate {
    private val lastPingAt = AtomicLong(0L)

    fun tryAcquire(now: Long, minimumIntervalMs: Long): Boolean {
        while (true) {
            val last = lastPingAt.get()
            if (now - last < minimumIntervalMs) return false
            // If another thread changed the stored time first, the loop re-reads it and rechecks,
            // so only one caller wins each interval.
            if (lastPingAt.compareAndSet(last, now)) return true
        }
    }

    internal fun resetForTests() {
        lastPingAt.set(0L)
    }
}
