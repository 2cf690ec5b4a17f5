package com.bellator.mobile

internal enum class TunnelRecoveryDecision {
    HEALTHY,
    WAIT,
    REBUILD
}

/**
 * Recovery policy for silent VPN data-plane failure.
 *
 * A rebuild is requested only after the configured number of consecutive
 * failed observations, and successive rebuilds are separated by a cooldown.
 */
internal class TunnelRecoveryPolicy(
    private val failureThreshold: Int = 3,
    private val recoveryCooldownMs: Long = 10 * 60 * 1000L
) {
    private var failures = 0
    private var lastRecoveryAt: Long? = null
    private var lastDownload = -1L

    init {
        require(failureThreshold >= 2)
        require(recoveryCooldownMs > 0)
    }

    /**
     * @param probeHealthy true only when the health check passed in this tick.
     * @param downloadTotal current cumulative download bytes, or a negative
     * value when unavailable; growth since the previous tick counts as traffic.
     */
    fun observe(
        probeHealthy: Boolean,
        downloadTotal: Long,
        elapsedMs: Long
    ): TunnelRecoveryDecision {
        val previous = lastDownload
        // Counts as traffic only when both this and the previous reading are known and the total
        // grew, so the first known reading never counts.
        val traffic = downloadTotal >= 0L && previous >= 0L && downloadTotal > previous
        // An unavailable reading keeps the old baseline rather than clearing it.
        if (downloadTotal >= 0L) {
            lastDownload = downloadTotal
        }
        if (probeHealthy || traffic) {
            failures = 0
            return TunnelRecoveryDecision.HEALTHY
        }
        failures++
        if (failures < failureThreshold) {
            return TunnelRecoveryDecision.WAIT
        }
        val last = lastRecoveryAt
        // Failures are not reset while cooling down, so the first failed tick after the cooldown
        // rebuilds.
        if (last != null && elapsedMs - last < recoveryCooldownMs) {
            return TunnelRecoveryDecision.WAIT
        }
        // With the threshold at 3, the next rebuild again needs three failed ticks in a row.
        failures = 0
        lastRecoveryAt = elapsedMs
        return TunnelRecoveryDecision.REBUILD
    }
}
