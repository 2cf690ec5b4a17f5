/*
 * Runs the VPN: it loads a stored profile into the native core and hands the core a TUN
 * descriptor. It accepts the connection only after the exit probe passes, and otherwise publishes
 * a failure tagged with the stage that broke. onStartCommand dispatches STOP, DIAGNOSE or a start.
 * Start, network recovery and the stop path's cleanup run on one IO scope and serialize on
 * operationLock, while stopRequested tells recovery and restarts to stand down. A start may
 * rebuild once in the same mode and then fall back to global mode before failing. Status,
 * verification and timing sit in companion fields that other code reads and resets.
 */
package com.bellator.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.SystemClock
import com.github.kr328.clash.core.bridge.Bridge
import java.io.File
import java.io.FileNotFoundException
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/** Runs the tunnel through the proxy core and checks that its exit is the chosen node. */
class AutoVpnService : VpnService() {
    companion object {
        @Volatile var active = false
        @Volatile var status = "未连接"
        @Volatile var verified = false
        /**
         * Elapsed-realtime stamp of the last successful start; 0 means not connected, and cleanup
         * puts it back to 0.
         */
        @Volatile var connectedSinceElapsedMs = 0L
        @Volatile var diagnosticRunning = false
        @Volatile var diagnosticReport = "连接成功后可检查 ChatGPT 连接。"
        /**
         * Lives in the companion, so the log survives the service being destroyed and recreated
         * within the same process.
         */
        val appTrace = AppTrace()

        // The system property points the exit check at another trace page, such as a local one.
        private val exitProbeUrl get() = System.getProperty("bellator.probe_url") ?: "https://chatgpt.com/cdn-cgi/trace"
        /**
         * Only checked with a HEAD request by domesticWorks; the result changes the connected
         * message and never fails a start.
         */
        private const val DOMESTIC_URL = "https://www.baidu.com/"

        /** The core's rate and session counters; null while they cannot be read. */
        fun tunnelTraffic(): CoreTrafficSample? =
            runCatching { CoreTrafficSample(Bridge.nativeQueryTrafficNow(), Bridge.nativeQueryTrafficTotal()) }.getOrNull()

        /**
         * Reduces link properties to one comparable string, interface|addresses|DNS|routes.
         * Addresses and routes are sorted, so a mere reordering yields the same string, while DNS
         * servers keep their given order. Any added or removed entry changes the result.
         */
        fun networkSignature(lp: LinkProperties): String =
            listOf(
                lp.interfaceName.orEmpty(),
                lp.linkAddresses.map { it.toString() }.sorted().joinToString(","),
                lp.dnsServers.mapNotNull { it.hostAddress }.joinToString(","),
                lp.routes.map { it.toString() }.sorted().joinToString(","),
            ).joinToString("|")

        /**
         * Launches instead of running inline, so the caller returns at once and the recovery waits
         * its turn on operationLock.
         */
        fun recoverAfterNetworkChange(service: AutoVpnService) {
            service.scope.launch { service.recoverNetwork() }
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others, such as the watcher or a
     * diagnosis; IO suits the blocking native and HTTP calls.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The mode last passed to rebuildMode. It is set even when that rebuild fails, so reports and
     * later rebuilds use it.
     */
    @Volatile var global = false
    /**
     * Set by stop and onDestroy, cleared at the start of each run; recoverNetwork and
     * ensureRunning do nothing while it is set.
     */
    val stopRequested = AtomicBoolean(false)
    /**
     * Serializes start, recoverNetwork and stop's cleanup, so no two of them rebuild or tear down
     * the tunnel at the same time.
     */
    val operationLock = Mutex()
    /**
     * Label of the latest exit probe; "OK" means the exit matched, and anything else names the
     * reason.
     */
    @Volatile var probeReason = "未校验"
    private lateinit var secure: SecureStore
    private lateinit var cm: ConnectivityManager
    private lateinit var probe: VpnNetworkProbe
    /**
     * True only after every stage of rebuildMode has passed; closeTunnel clears it before stopping
     * the native side.
     */
    @Volatile private var tunnelUp = false
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var startJob: Job? = null
    private var watchJob: Job? = null

    /**
     * Carries the stage in which an error happened, so the failure text can show that stage's code
     * next to the reason.
     */
    private class StageFailure(val stage: ConnectionDiagnostic.Stage, cause: Throwable) : Exception(cause)

    /**
     * The probe client gets short limits, 8 s to connect or read and 12 s for the whole call, so
     * one probe cannot stall a start for long.
     */
    override fun onCreate() {
        super.onCreate()
        secure = SecureStore(this)
        cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        probe = VpnNetworkProbe(
            cm,
            OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS).build(),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action counts as a start, and then requestedGlobal falls
        // back to false, i.e. auto mode.
        when (intent?.action) {
            "STOP" -> stop()
            "DIAGNOSE" -> diagnose()
            else -> {
                // The service becomes foreground before the asynchronous start, so the ongoing
                // notification is up for the whole connection attempt.
                foreground()
                val requestedGlobal = intent?.getBooleanExtra("global", false) ?: false
                // The job is kept so that stop can cancel it and wait for it before tearing down.
                startJob = scope.launch { start(requestedGlobal) }
            }
        }
        // After the system kills the process the service is not recreated, so a connection only
        // restarts on a new request.
        return START_NOT_STICKY
    }

    /**
     * The flag is set first, so a recovery still queued sees it and returns; cleanup runs here
     * directly, without waiting for operationLock.
     */
    override fun onDestroy() {
        stopRequested.set(true)
        scope.cancel()
        cleanup()
        super.onDestroy()
    }

    private fun foreground() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not add a duplicate, so calling this on
        // every start is harmless.
        manager.createNotificationChannel(NotificationChannel("vpn", "VPN 连接", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "vpn")
            .setSmallIcon(R.drawable.ic_bellator)
            .setContentTitle("BELLATOR")
            .setContentText("VPN 连接运行中")
            .setOngoing(true)
            .build()
        startForeground(1, notification)
    }

    /**
     * The whole start holds operationLock, so a network-change recovery queued meanwhile waits
     * until the outcome is known.
     */
    private suspend fun start(requestedGlobal: Boolean) = operationLock.withLock {
        val startedAt = SystemClock.elapsedRealtime()
        var firstProbe = "未执行"
        // Clears a stop left over from an earlier run; otherwise ensureRunning and recovery would
        // ignore the new connection.
        stopRequested.set(false)
        cleanupOnStart()
        active = true
        publish("正在连接…", false)
        appTrace.record("START ${if (requestedGlobal) "global" else "auto"}")
        try {
            rebuildMode(requestedGlobal)
            stage(ConnectionDiagnostic.Stage.NETWORK) { watchNetworks() }
            var overseas = startupOverseasWorks()
            // The first probe label is kept, because later rebuilds overwrite probeReason and the
            // failure text reports both labels.
            firstProbe = probeReason
            // One more rebuild in the current mode is tried only for labels that VpnProbePolicy
            // marks: per RulesTest, "CONNECT" qualifies and "EXIT_MISMATCH" does not.
            if (!overseas && VpnProbePolicy.needsStartupRebuild(probeReason)) {
                appTrace.record("STARTUP_REBUILD $probeReason")
                rebuildMode(global)
                overseas = startupOverseasWorks()
            }
            // RecoveryPolicy decides from the current mode and the latest result whether to switch
            // to global mode and probe once more.
            if (RecoveryPolicy.initialGlobalFallback(global, overseas)) {
                appTrace.record("GLOBAL_FALLBACK $probeReason")
                rebuildMode(true)
                overseas = startupOverseasWorks()
            }
            // Still no verified exit: the start fails in the PROBE stage, and the latest label
            // becomes its reason.
            if (!overseas) throw StageFailure(ConnectionDiagnostic.Stage.PROBE, ProbeFailure(probeReason))
            connectedSinceElapsedMs = SystemClock.elapsedRealtime()
            connectedMessage(domesticWorks())
            // Launched on the service scope rather than as a child of this call, so the watcher
            // keeps running after start returns and the lock is released.
            watchJob = scope.launch { watchTunnel(this@AutoVpnService) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Errors that carry no stage, such as a throw from a probe step, are filed under
            // PROBE.
            val failure = error as? StageFailure ?: StageFailure(ConnectionDiagnostic.Stage.PROBE, error)
            val reason = ConnectionDiagnostic.reason(failure.cause ?: failure)
            appTrace.record("FAILED ${failure.stage.code}-$reason")
            cleanup()
            // Whole seconds since the start, rounded down: 12 499 ms gives 12.
            val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1_000
            // The report uses the current mode, which may already be global after a fallback.
            publish(ConnectionDiagnostic.failure(failure.stage, reason, global, seconds, firstProbe), false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The flag comes first so that recovery stands down. The pending start is then cancelled and
     * joined before cleanup takes the lock, so teardown never overlaps a rebuild.
     */
    private fun stop() {
        stopRequested.set(true)
        scope.launch {
            startJob?.cancelAndJoin()
            operationLock.withLock { cleanupTunnel(this@AutoVpnService) }
            publish("未连接", false)
            appTrace.record("STOP")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun diagnose() {
        // While one check is running, a second request is ignored.
        if (diagnosticRunning) return
        diagnosticRunning = true
        diagnosticReport = "正在检查…"
        scope.launch {
            diagnosticReport = try {
                // The callback streams progress into diagnosticReport, and the final report then
                // replaces it.
                PhoneNetworkDiagnostic(cm).run(global) { diagnosticReport = it }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                "检查未完成 · ${ConnectionDiagnostic.reason(error)}"
            } finally {
                // Cleared in finally, so the flag also resets after a failure or a cancellation.
                diagnosticRunning = false
            }
        }
    }

    /**
     * Being inline, the block can suspend when the caller suspends. An existing StageFailure
     * passes through untouched, so a nested stage keeps the innermost label.
     */
    private inline fun <T> stage(stage: ConnectionDiagnostic.Stage, block: () -> T): T =
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: StageFailure) {
            throw error
        } catch (error: Throwable) {
            throw StageFailure(stage, error)
        }

    /** Loads the mode's stored profile into the core and hands it a new interface. */
    suspend fun rebuildMode(global: Boolean) {
        // Assigned before any stage runs, so a failure report already shows the mode that was
        // asked for.
        this.global = global
        // The old tunnel is closed first, and tunnelUp stays false until the new interface is
        // running.
        closeTunnel()
        val dir = stage(ConnectionDiagnostic.Stage.CONFIG) {
            val key = if (global) "profile_global" else "profile_auto"
            // A profile missing from storage fails the CONFIG stage with the storage key as its
            // message.
            val profile = secure.get(key) ?: throw FileNotFoundException(key)
            File(filesDir, "core").apply {
                mkdirs()
                // The stored JSON goes to the core as YAML; per RulesTest, ProfileEncoding.forYaml
                // changes only the escaped slash \/ into /.
                File(this, "config.yaml").writeText(ProfileEncoding.forYaml(profile))
            }
        }
        stage(ConnectionDiagnostic.Stage.CORE) { loadNative(CompletableDeferred(), dir) }
        // The interface is established only after the core has loaded, and the descriptor is then
        // handed over in the TUN stage.
        val descriptor = stage(ConnectionDiagnostic.Stage.PERMISSION) {
            // establish() answers null when the app is not (or no longer) the VPN the user allowed.
            tunnel(global).establish() ?: throw SecurityException("VPN not prepared")
        }
        stage(ConnectionDiagnostic.Stage.TUN) { Bridge.nativeStartTun(descriptor) }
        // Reached only when every stage has passed, so a throw anywhere above leaves tunnelUp
        // false.
        tunnelUp = true
    }

    /**
     * One /30 holds the interface address and the in-tunnel DNS address. RulesTest's isOurNetwork
     * recognises this network by that DNS address. Only the IPv4 default route is added, which
     * sends all IPv4 traffic into the tunnel.
     */
    private fun tunnel(global: Boolean): Builder {
        val builder = Builder()
            .setSession("BELLATOR")
            .setMtu(1500)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addDnsServer(InetAddress.getByName("172.19.0.2"))
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        // Excluded apps bypass the VPN entirely; per RulesTest, shouldBypass holds only in auto
        // mode, so global mode excludes none.
        if (DomesticAppBypass.isEnabled(this)) {
            val selected = DomesticAppBypass.selectedPackages(this)
            DomesticAppBypass.installedPackages(packageManager, selected)
                .filter { DomesticAppBypass.shouldBypass(it, global, selected) }
                .forEach { builder.addDisallowedApplication(it) }
        }
        return builder
    }

    /**
     * Takes a snapshot of every non-VPN network's signature, so the gate reports only real changes
     * and the app's own tunnel never counts. A network without link properties maps to an empty
     * signature.
     */
    private fun watchNetworks() {
        val initial = cm.allNetworks
            .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true }
            .associate { it.toString() to (cm.getLinkProperties(it)?.let(::networkSignature) ?: "") }
        val callback = WatchNetworksCallback(NetworkChangeGate(initial), this)
        // Only networks with internet capability are watched; the callback is stored so that
        // cleanup can unregister it.
        cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback)
        networkCallback = callback
    }

    /**
     * Rebuilds in the current mode after a network change; it does nothing once the service is
     * inactive or stopping.
     */
    private suspend fun recoverNetwork() = operationLock.withLock {
        if (!active || stopRequested.get()) return@withLock
        appTrace.record("NETWORK_CHANGED")
        publish("网络已变化，正在重新连接…", false)
        try {
            rebuildMode(global)
            // A failed probe leaves the service active with a recovering status, and no failure is
            // thrown.
            if (startupOverseasWorks()) connectedMessage(domesticWorks()) else publish("网络恢复中 · $probeReason", false)
        } catch (error: StageFailure) {
            appTrace.record("RECOVERY_FAILED ${error.stage.code}")
            publish("网络恢复未完成，稍后自动重试", false)
        }
    }

    /**
     * The parameter shadows the companion field, so the field needs its qualified name.
     */
    fun publish(text: String, verified: Boolean) {
        status = text
        AutoVpnService.verified = verified
    }

    fun connectedMessage(domesticWorks: Boolean) {
        val mode = if (global) "兼容模式 · 全部流量经 VPN" else "自动分流"
        // If the domestic check fails, the connected status gets a note that domestic sites are
        // not reachable yet; verified is still true.
        publish(if (domesticWorks) "已连接 · $mode" else "已连接 · $mode · 国内网站暂不可达", true)
        appTrace.record("CONNECTED ${if (global) "global" else "auto"} domestic=$domesticWorks")
    }

    suspend fun domesticWorks(): Boolean = reachable(DOMESTIC_URL)

    /**
     * Checks only that the exit page answers with a healthy status; unlike exitProbe, it does not
     * compare the exit address.
     */
    suspend fun tunnelLivenessWorks(): Boolean = reachable(exitProbeUrl)

    /** Checks the exit, with the start-up retries; [probeReason] keeps the last result. */
    suspend fun startupOverseasWorks(): Boolean {
        // Per RulesTest, startup retries waiting labels such as VPN_WAIT and DNS_EMPTY after 1.5 s
        // and then 2.5 s, returns the third label, and returns a label like "IO" at once.
        probeReason = VpnProbePolicy.startup({ exitProbe() })
        return probeReason == "OK"
    }

    /**
     * Per RulesTest, the HTTP status is judged before the body: 503 gives HTTP_503. With 200, any
     * ip= line equal to expected_exit gives OK, other lines give EXIT_MISMATCH, and none gives
     * NO_IP. Thrown errors become labels such as TIMEOUT or DNS.
     */
    private suspend fun exitProbe(): String {
        val label = try {
            probe.request(exitProbeUrl) {
                ConnectionDiagnostic.probeResult(it.code, it.body?.string(), secure.get("expected_exit"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ConnectionDiagnostic.reason(error)
        }
        // Each probe, including every retry, is logged with the mode that was active at the time.
        appTrace.record("EXIT_PROBE ${if (global) "global" else "auto"} $label")
        return label
    }

    /**
     * Any failure other than cancellation counts as unreachable; RecoveryPolicy.healthyHttp
     * decides which status codes count as reachable.
     */
    private suspend fun reachable(url: String): Boolean =
        try {
            probe.request(url, head = true) { RecoveryPolicy.healthyHttp(it.code) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }

    /** Brings the tunnel back when it is down and no stop was asked for. */
    suspend fun ensureRunning() {
        // A running tunnel or a requested stop means nothing to do. A failed rebuild is only
        // logged, so the caller never sees a StageFailure from here.
        if (tunnelUp || stopRequested.get()) return
        try {
            rebuildMode(global)
        } catch (error: StageFailure) {
            appTrace.record("RESTART_FAILED ${error.stage.code}")
        }
    }

    private fun closeTunnel() {
        tunnelUp = false
        Bridge.nativeStopTun()
    }

    /**
     * Takes no lock. The watcher is cancelled first so it cannot restart the tunnel during
     * teardown. runCatching absorbs an unregister of a callback the system no longer holds.
     */
    fun cleanup() {
        watchJob?.cancel()
        watchJob = null
        networkCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        networkCallback = null
        closeTunnel()
        active = false
        verified = false
        connectedSinceElapsedMs = 0L
    }
}
