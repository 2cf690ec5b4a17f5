/*
 * Runs a network check over the device's VPN network and returns the result as newline-joined
 * text. run picks the first network that VpnProbePolicy accepts, judged by its VPN transport flag
 * and DNS addresses. For each of four domains it then sends two HTTPS GET requests through that
 * network's socket factory: one plain and one with a no-cache header. Each attempt gets its own
 * client and event list, so the connect, TLS and trust-manager lines print under the row they
 * belong to. After each attempt, the report so far is passed to progress.
 */
package com.bellator.mobile

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.OkHttpClient
import okhttp3.Request

class PhoneNetworkDiagnostic(private val cm: ConnectivityManager) {
    suspend fun run(global: Boolean, progress: (String) -> Unit): String {
        val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        val rows = mutableListOf(
            "BELLATOR ${BuildConfig.VERSION_NAME} ${if (global) "global" else "auto"}",
            "UTC=${timeFmt.format(Date())}",
            "HTTP 401/403 不等于证书失败；此检查不能证明 ChatGPT 应用已恢复。"
        )
        // firstNotNullOfOrNull stops at the first accepted candidate; if none match, the report
        // ends early with the header rows plus VPN_NOT_FOUND.
        val network = cm.allNetworks.firstNotNullOfOrNull { candidate ->
            val caps = cm.getNetworkCapabilities(candidate)
            val isVpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            val dns = cm.getLinkProperties(candidate)?.dnsServers?.mapNotNull { it.hostAddress }.orEmpty()
            candidate.takeIf { VpnProbePolicy.isOurNetwork(isVpn, dns) }
        } ?: return (rows + "VPN_NOT_FOUND").joinToString("\n")
        val lp = cm.getLinkProperties(network)
        // isPrivateDnsActive needs API 28, so older releases print "unknown" instead.
        rows += "VPN=$network defaultIsVpn=${cm.activeNetwork == network} privateDns=${if (Build.VERSION.SDK_INT >= 28) lp?.isPrivateDnsActive else "unknown"}"

        // Initialising with a null KeyStore loads the platform's default trust anchors; first()
        // throws if no X509TrustManager comes back.
        val base = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
            init(null as KeyStore?)
            trustManagers.filterIsInstance<X509TrustManager>().first()
        }
        for (domain in listOf("chatgpt.com", "android.chat.openai.com", "auth.openai.com", "api.openai.com")) {
            for (fresh in listOf(false, true)) {
                // Checking cancellation before each of the eight attempts stops the loop between
                // requests once the caller cancels.
                coroutineContext.ensureActive()
                // If the service flag drops or the network disappears mid-run, the partial report
                // is returned rather than probing over another path.
                if (!AutoVpnService.active || cm.getNetworkCapabilities(network) == null) {
                    rows += "VPN_CHANGED: 本轮结果不完整，请连接稳定后重试"
                    return rows.joinToString("\n")
                }
                // Synchronised because the event listener and the trust-manager callback can add
                // lines from OkHttp threads.
                val events = Collections.synchronizedList(mutableListOf<String>())
                val trust = EvidenceTrustManager(base) { events.add(it) }
                val sslContext = SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf<TrustManager>(trust), null)
                }
                val client = OkHttpClient.Builder()
                    .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
                    .callTimeout(12, TimeUnit.SECONDS)
                    .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
                    .sslSocketFactory(sslContext.socketFactory, trust)
                    .eventListener(object : EventListener() {
                        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
                            events.add("connect $inetSocketAddress")
                        }

                        override fun secureConnectEnd(call: Call, handshake: Handshake?) {
                            events.add("tls ${handshake?.tlsVersion} ${handshake?.cipherSuite}")
                        }
                    })
                    .build()
                // outcome is "HTTP <code>", "TIMEOUT" when the 22-second bound expires, or the
                // text from ConnectionDiagnostic.reason.
                val outcome = try {
                    // Requests go out over the VPN network's sockets; null from the timeout means no answer.
                    withTimeoutOrNull(22_000) {
                        withContext(Dispatchers.IO) {
                            val request = Request.Builder()
                                .url("https://$domain/")
                                .apply { if (fresh) header("Cache-Control", "no-cache") }
                                .build()
                            // newBuilder shares this client's connection pool and dispatcher, so
                            // the cleanup in finally also covers the derived client.
                            client.newBuilder().socketFactory(network.socketFactory).build()
                                .newCall(request).execute().use { "HTTP ${it.code}" }
                        }
                    } ?: "TIMEOUT"
                } catch (e: CancellationException) {
                    // Rethrowing keeps the coroutine cancellable; otherwise the Exception branch
                    // would turn cancellation into a report row.
                    throw e
                } catch (error: Exception) {
                    ConnectionDiagnostic.reason(error)
                } finally {
                    // Runs on every path, releasing the per-attempt pool's sockets and dispatcher
                    // threads.
                    client.connectionPool.evictAll()
                    client.dispatcher.executorService.shutdown()
                }
                rows += "$domain ${if (fresh) "fresh" else "cached"} $outcome"
                // distinct collapses repeated lines; for example, two identical "connect" entries
                // print once.
                rows += synchronized(events) { events.distinct().joinToString("\n") }
                // Progress gets every row so far plus a still-running line; the final return omits
                // that line.
                progress(rows.joinToString("\n") + "\n检查继续中…")
            }
        }
        return rows.joinToString("\n")
    }
}
