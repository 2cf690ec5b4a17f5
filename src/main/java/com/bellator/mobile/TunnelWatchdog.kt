/*
 * Runs a once-a-minute tunnel health check until the coroutine is cancelled or the service asks to
 * stop. Each check holds the service's operation lock, probes liveness and reads the traffic
 * counter. A recovery policy then chooses to wait, confirm the connection, or rebuild the tunnel
 * and publish a status message.
 */
package com.bellator.mobile

import android.os.SystemClock
import com.github.kr328.clash.core.bridge.Bridge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

suspend fun CoroutineScope.watchTunnel(service: AutoVpnService) {
    // The policy is created per watch loop, so any history it keeps lasts only as long as this
    // loop.
    val policy = TunnelRecoveryPolicy()
    while (isActive && !service.stopRequested.get()) {
        // Waiting first means the first check runs one minute after start, and the stop flag is
        // only seen between checks.
        delay(60_000L)
        service.operationLock.withLock {
            service.ensureRunning()
            val alive = service.tunnelLivenessWorks()
            // -1 when the traffic counters cannot be read
            val downloadTotal = runCatching {
                TunnelTraffic.decode(Bridge.nativeQueryTrafficTotal()).downloadBytesPerSecond
            }.getOrDefault(-1L)
            when (policy.observe(alive, downloadTotal, SystemClock.elapsedRealtime())) {
                TunnelRecoveryDecision.HEALTHY -> {
                    if (!AutoVpnService.verified) service.connectedMessage(service.domesticWorks())
                }

                TunnelRecoveryDecision.REBUILD -> {
                    service.publish("检测到隧道中断，正在自动恢复…", false)
                    try {
                        service.rebuildMode(service.global)
                        service.ensureRunning()
                        if (service.startupOverseasWorks()) {
                            service.connectedMessage(service.domesticWorks())
                        } else {
                            service.publish("网络恢复中 · ${service.probeReason}", false)
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        service.publish("网络恢复未完成，稍后自动重试", false)
                    }
                }

                TunnelRecoveryDecision.WAIT -> Unit
            }
        }
    }
}
