/*
 * Finds the app's own VPN network, resolves a request's host to IPv4 addresses over that network,
 * and runs one OkHttp request whose sockets and DNS lookups are bound to it. request uses a pinned
 * network if given, or else polls through network() and current(). It resolves the host with
 * Network.getAllByName, or on API 29+ with a cache-skipping DnsResolver query, which it hands to
 * VpnProbePolicy.resolveDns together with the getAllByName path. Failures are raised as
 * ProbeFailure codes such as VPN_WAIT, DNS_TIMEOUT or DNS_EMPTY.
 */
package com.bellator.mobile

import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.CancellationSignal
import android.os.Process
import androidx.annotation.RequiresApi
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class VpnNetworkProbe(
    private val cm: ConnectivityManager,
    private val template: OkHttpClient,
) {
    /**
     * Returns the first network, in cm.allNetworks order, that VpnProbePolicy.isOurNetwork
     * accepts, or null if none does. Below SDK 30, both the owner uid and our own uid are passed
     * as null.
     */
    private fun current(): Network? {
        for (n in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(n)
            val transport = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            // A network without link properties yields an empty DNS list, and servers whose
            // hostAddress is null are dropped.
            val dns = cm.getLinkProperties(n)?.dnsServers?.mapNotNull { it.hostAddress } ?: emptyList()
            val uid = if (Build.VERSION.SDK_INT >= 30) caps?.ownerUid else null
            val own = if (Build.VERSION.SDK_INT >= 30) Process.myUid() else null
            if (VpnProbePolicy.isOurNetwork(transport, dns, uid, own)) return n
        }
        return null
    }

    // Polls every 250 ms until our VPN network shows up, for at most 10 s.
    private suspend fun network(): Network =
        withTimeoutOrNull(10_000L) { var n = current(); while (n == null) { delay(250); n = current() }; n }
            ?: throw ProbeFailure("VPN_WAIT")

    private suspend fun resolveNetworkScoped(network: Network, host: String): List<InetAddress> {
        try {
            val answers = withTimeoutOrNull(6_000L) {
                // runInterruptible lets the 6 s timeout interrupt the blocking getAllByName call
                // on the IO dispatcher.
                runInterruptible(Dispatchers.IO) { network.getAllByName(host).toList() }
            } ?: throw ProbeFailure("DNS_TIMEOUT")
            // Only IPv4 answers are kept, so a reply holding only IPv6 addresses ends as
            // DNS_EMPTY.
            return answers.filterIsInstance<Inet4Address>().takeIf { it.isNotEmpty() }
                ?: throw ProbeFailure("DNS_EMPTY")
        } catch (e: ProbeFailure) {
            // Caught first so that a ProbeFailure keeps its own code, even if it is also an
            // IOException.
            throw e
        } catch (e: UnknownHostException) {
            throw ProbeFailure("DNS_SYSTEM")
        } catch (e: IOException) {
            throw ProbeFailure("DNS_SYSTEM")
        }
    }

    // A-record query on the given network that skips the resolver cache.
    @RequiresApi(29)
    suspend fun resolveFresh(network: Network, host: String): List<InetAddress> =
        suspendCancellableCoroutine { cont ->
            val signal = CancellationSignal()
            // Cancelling the coroutine, for example through the 8 s timeout in request, also
            // cancels the pending DNS query.
            cont.invokeOnCancellation { signal.cancel() }
            DnsResolver.getInstance().query(
                network, host, DnsResolver.TYPE_A, DnsResolver.FLAG_NO_CACHE_LOOKUP,
                Executor { command -> command.run() }, signal,
                object : DnsResolver.Callback<List<InetAddress>> {
                    override fun onAnswer(answer: List<InetAddress>, rcode: Int) {
                        val inet4 = answer.filterIsInstance<Inet4Address>()
                        when {
                            // A successful reply with no IPv4 address is DNS_EMPTY. Any nonzero
                            // rcode fails before the answers are looked at.
                            rcode == 0 && inet4.isEmpty() -> cont.resumeWithException(ProbeFailure("DNS_EMPTY"))
                            // The rcode is clamped to 0..15, so every code name lies between
                            // DNS_RCODE_0 and DNS_RCODE_15. For example, rcode 3 gives DNS_RCODE_3
                            // and rcode 40 gives DNS_RCODE_15.
                            rcode != 0 -> cont.resumeWithException(ProbeFailure("DNS_RCODE_${rcode.coerceIn(0, 15)}"))
                            else -> cont.resume(inet4)
                        }
                    }
                    override fun onError(error: DnsResolver.DnsException) {
                        cont.resumeWithException(ProbeFailure("DNS_SYSTEM"))
                    }
                },
            )
        }

    suspend fun <T> request(
        url: String, fresh: Boolean = true, pinnedNetwork: Network? = null,
        head: Boolean = false, consume: (Response) -> T,
    ): T {
        val net = pinnedNetwork ?: network()
        val builder = Request.Builder().url(url).header("Cache-Control", "no-cache")
        if (head) builder.head()
        val request = builder.build()
        // The fresh query needs API 29. When fresh is false, or on older devices, only the
        // network-scoped getAllByName path runs.
        val resolved = if (fresh && Build.VERSION.SDK_INT >= 29)
            VpnProbePolicy.resolveDns({ withTimeoutOrNull(8_000L) { resolveFresh(net, request.url.host) } ?: throw ProbeFailure("DNS_TIMEOUT") }) {
                resolveNetworkScoped(net, request.url.host)
            }
        else resolveNetworkScoped(net, request.url.host)
        // Stops here if the coroutine was cancelled during resolution, before a client is built.
        currentCoroutineContext().ensureActive()
        // Connect only through the VPN network, to the addresses resolved above.
        val client = template.newBuilder()
            .socketFactory(net.socketFactory).proxy(Proxy.NO_PROXY)
            .dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    // Any host other than the request's own fails the lookup. Redirects are turned
                    // off below, so the call is not sent on to another host.
                    if (hostname != request.url.host) throw UnknownHostException()
                    return resolved
                }
            })
            .followRedirects(false).followSslRedirects(false)
            .build()
        // The response is handed to consumeCancellable, together with the caller's consume lambda.
        return client.newCall(request).consumeCancellable(consume)
    }
}
