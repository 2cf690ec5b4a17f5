package com.bellator.mobile

import kotlinx.coroutines.delay

/**
 * Decides whether a probe failure may be healed by rebuilding the tunnel and
 * how the startup recovery is bounded.
 */
internal object VpnProbePolicy {
    /**
     * A null owner is accepted. Otherwise it must equal myUid.
     */
    fun isOurNetwork(
        vpn: Boolean,
        dns: List<String>,
        ownerUid: Int? = null,
        myUid: Int? = null
    ): Boolean =
        vpn &&
            "172.19.0.2" in dns &&
            (ownerUid == null || ownerUid == myUid)

    fun retryable(reason: String): Boolean =
        reason == "VPN_WAIT" || reason.startsWith("DNS")

    fun needsStartupRebuild(reason: String): Boolean =
        retryable(reason) || reason in setOf("IO", "TIMEOUT", "CONNECT")

    fun resolverFallback(reason: String): Boolean =
        reason.startsWith("DNS")

    /**
     * Runs [primary]; if it fails with a DNS probe failure, retries once
     * through [networkScoped]. Other failures are rethrown.
     */
    suspend fun <T> resolveDns(
        primary: suspend () -> T,
        networkScoped: suspend () -> T
    ): T =
        try {
            primary()
        } catch (failure: ProbeFailure) {
            // Only DNS labels fall back. A failure in networkScoped propagates.
            if (!resolverFallback(failure.label)) throw failure else networkScoped()
        }

    suspend fun startup(
        check: suspend () -> String,
        pause: suspend (Long) -> Unit = { delay(it) }
    ): String {
        // At most three checks, with pauses of 1.5 s and then 2.5 s. The third result is returned
        // as it is.
        repeat(3) { attempt ->
            val label = check()
            if (!retryable(label) || attempt == 2) return label
            pause(if (attempt == 0) 1_500L else 2_500L)
        }
        error("Unreachable")
    }
}
