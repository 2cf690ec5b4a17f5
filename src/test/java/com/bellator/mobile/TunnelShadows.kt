/*
 * Robolectric shadows that play the OS and network side of a VPN connection, and a loopback page
 * for the exit probe. When the app calls establish(), the shadow adds a VPN-typed network owned by
 * this process to the shadow ConnectivityManager and returns a temporary file as the interface.
 * DNS queries and the network's own lookups either resolve to loopback or fail together, depending
 * on one shared rcode. Tests set the companion fields before connecting and read tun and
 * disallowed afterwards. TracePage's URL must be touched before the app reads bellator.probe_url.
 */
package com.bellator.mobile

import android.net.DnsResolver
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.os.Process
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.concurrent.Executor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The OS's part of establish(): an interface (a file here) and the VPN network that it brings. */
@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    companion object {
        /**
         * When true, establish() returns null as if the interface were refused.
         */
        var refuse = false
        /**
         * Package names in call order, with duplicates kept; this list is never cleared here.
         */
        val disallowed = mutableListOf<String>()
        /**
         * The file behind the latest interface; it is set only once establish() succeeds.
         */
        lateinit var tun: File
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder? {
        disallowed += packageName
        return null
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (refuse) return null
        val cm = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)!!)
        // Id 100 for the VPN network; it is added again on each establish.
        val network = ShadowNetwork.newInstance(100)
        cm.addNetwork(network, null)
        cm.setNetworkCapabilities(
            network,
            ShadowNetworkCapabilities.newInstance().apply {
                addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                // The owner is this process, so the app sees the VPN as its own.
                setOwnerUid(Process.myUid())
            },
        )
        cm.setLinkProperties(network, LinkProperties().apply { addDnsServer(InetAddress.getByName("172.19.0.2")) })
        // Each establish makes a new file, so tun always points to the latest interface.
        tun = File.createTempFile("tun", ".bin")
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }
}

/** The VPN network's resolver: every name is this machine, or every answer carries [rcode]. */
@Implements(DnsResolver::class)
class ShadowLoopbackDns {
    companion object {
        /**
         * Zero means success; any other value fails the DNS shadows.
         */
        var rcode = 0
    }

    @Implementation
    fun query(
        network: Network?, domain: String, nsType: Int, flags: Int, executor: Executor,
        signal: CancellationSignal?, callback: DnsResolver.Callback<in List<InetAddress>>,
    ) = executor.execute { callback.onAnswer(listOf(InetAddress.getLoopbackAddress()), rcode) }
}

/** The VPN network's own lookups fail as its resolver does when [ShadowLoopbackDns.rcode] is set. */
@Implements(Network::class)
class ShadowVpnNetwork : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> =
        if (ShadowLoopbackDns.rcode == 0) arrayOf(InetAddress.getLoopbackAddress()) else throw UnknownHostException(host)
}

/** The exit's trace page on loopback: it answers the address it sees, as the real one does. */
object TracePage {
    /**
     * Created once per JVM on first access; port 0 lets the OS choose a free port.
     */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/cdn-cgi/trace") { exchange ->
            val body = "fl=1\nip=${exchange.remoteAddress.address.hostAddress}\n".toByteArray()
            // A length of -1 tells HttpServer to send no body, as a HEAD reply needs.
            exchange.sendResponseHeaders(200, if (exchange.requestMethod == "HEAD") -1 else body.size.toLong())
            exchange.responseBody.use { if (exchange.requestMethod != "HEAD") it.write(body) }
        }
        // The server starts before its URL is published in bellator.probe_url, so a probe never
        // reaches a closed port.
        server.start()
        "http://127.0.0.1:${server.address.port}/cdn-cgi/trace".also { System.setProperty("bellator.probe_url", it) }
    }
}
