/*
 * Forwards ConnectivityManager network events to a NetworkChangeGate, keyed by the Network's
 * string form, and calls AutoVpnService.recoverAfterNetworkChange only when the gate returns true.
 * Link-property updates are first reduced to AutoVpnService.networkSignature, so the gate compares
 * signatures rather than raw LinkProperties.
 */
package com.bellator.mobile

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network

internal class WatchNetworksCallback(
    private val gate: NetworkChangeGate,
    private val service: AutoVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (gate.available(network.toString())) AutoVpnService.recoverAfterNetworkChange(service)
    }

    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
        if (gate.changed(network.toString(), AutoVpnService.networkSignature(lp))) {
            AutoVpnService.recoverAfterNetworkChange(service)
        }
    }

    override fun onLost(network: Network) {
        if (gate.lost(network.toString())) AutoVpnService.recoverAfterNetworkChange(service)
    }
}
