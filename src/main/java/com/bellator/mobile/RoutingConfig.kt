/*
 * Builds the JSON profile for the proxy core: one WireGuard proxy named BELLATOR, a rule list and
 * DNS settings. The proxy comes from the node's amneziawg block and the device address. In auto
 * mode the rules begin with per-UID rules, then the domestic domain and IP lists, and domestic
 * names get a domestic resolver. In global mode only the final catch-all rule remains.
 */
package com.bellator.mobile

import org.json.JSONArray
import org.json.JSONObject

/** Builds the proxy core's profile: a mihomo configuration kept as JSON. */
object RoutingConfig {
    private const val PROXY = "BELLATOR"

    /** Google Play's apps, whose traffic goes direct in auto mode. */
    val playPackages = listOf("com.android.vending", "com.google.android.gms", "com.google.android.gsf")

    fun create(
        device: JSONObject,
        privateKey: String,
        node: JSONObject,
        cnDomains: List<String>,
        cnIps: List<String>,
        global: Boolean,
        chatGPTUid: Int,
        directUids: Set<Int>,
    ): JSONObject {
        val awg = node.getJSONObject("amneziawg")
        // Per RulesTest, NumericEndpoint rejects host names, so the server is always a literal IP
        // address.
        val endpoint = NumericEndpoint.parse(awg.getString("endpoint"))
        val options = JSONObject()
        // Only these nine keys are copied, and only when present, as numbers; any other key is
        // dropped.
        for (name in listOf("jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4")) {
            if (awg.has(name)) options.put(name, awg.getLong(name))
        }
        val proxy = JSONObject()
            .put("name", PROXY)
            .put("type", "wireguard")
            .put("server", endpoint.address.hostAddress)
            .put("port", endpoint.port)
            .put("ip", device.getString("address").substringBefore('/'))
            .put("private-key", privateKey)
            .put("public-key", awg.getString("public_key"))
            .put("udp", true)
            .put("mtu", awg.optInt("mtu", 1280))
            .put("amnezia-wg-option", options)
        val rules = JSONArray()
        if (!global) {
            // The ChatGPT app always takes the proxy, even where a domestic rule would match.
            if (chatGPTUid > 0) rules.put("UID,$chatGPTUid,$PROXY")
            // Sorted, so the same set always produces the same profile text.
            directUids.sorted().forEach { rules.put("UID,$it,DIRECT") }
            cnDomains.forEach { rules.put("DOMAIN-SUFFIX,${it.trim()},DIRECT") }
            // With no-resolve, IP rules never trigger a DNS lookup and only match traffic that
            // already has an IP address.
            cnIps.forEach { rules.put("IP-CIDR,${it.trim()},DIRECT,no-resolve") }
        }
        // The catch-all is always last: in global mode it is the only rule, and in auto mode it
        // proxies whatever nothing above matched.
        rules.put("MATCH,$PROXY")
        val dns = JSONObject()
            .put("enable", true)
            .put("ipv6", false)
            .put("enhanced-mode", "redir-host")
            .put("default-nameserver", JSONArray(listOf("223.5.5.5", "119.29.29.29")))
            .put("nameserver", JSONArray(listOf("https://1.1.1.1/dns-query#$PROXY")))
        if (!global) {
            // Domestic names are answered by a domestic resolver, so they resolve to nearby servers.
            dns.put("nameserver-policy", JSONObject().apply { cnDomains.forEach { put("+.${it.trim()}", "223.5.5.5") } })
        }
        return JSONObject()
            .put("mode", "rule")
            .put("log-level", "warning")
            .put("ipv6", false)
            .put("dns", dns)
            .put("proxies", JSONArray().put(proxy))
            .put("rules", rules)
    }
}
