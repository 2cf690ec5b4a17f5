/*
 * JVM tests with worked numbers for the helpers the service and the screen rely on. They cover
 * traffic decoding and formatting, rate averaging, the rebuild-and-cool-down recovery policy,
 * probe retries and DNS fallback, and failure labels and text. They also cover profile escaping,
 * duration formatting, the network-change gate, login URL checks, endpoint parsing and bypass
 * selection.
 */
package com.bellator.mobile

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that the screen, the service and the watchdog rest on. */
class RulesTest {
    /**
     * Packs the upload value into the high 32 bits and the download value into the low 32 bits.
     */
    private fun packed(up: Long, down: Long) = (up shl 32) or down

    @Test
    fun trafficDecodesUnitsAndFormatsRatesAndBytes() {
        // The expected values equal hundredths scaled by 1024 for each unit step: 150 in unit 1
        // gives 1.5 × 1024 = 1 536, and 250 in unit 2 gives 2.5 × 1024² = 2 621 440.
        val rate = TunnelTraffic.decode(packed((1L shl 30) or 150, (2L shl 30) or 250))
        assertEquals(TunnelRate(1_536, 2_621_440), rate)
        // Rates are bytes per second times 8: 125 000 B/s is 1 000 000 bps, shown as "1.00 Mbps";
        // 100 B/s is 800 bps; a negative rate shows as "0 Kbps".
        assertEquals(listOf("1.00 Mbps", "800 bps", "0 Kbps"), listOf(125_000L, 100L, -5L).map(TunnelTraffic::formatRate))
        // Byte totals use decimal units: 1 500 gives 1.5 KB, and 3 221 225 472 / 10⁹ ≈ 3.22 GB.
        assertEquals(listOf("999 B", "1.5 KB", "3.22 GB"), listOf(999L, 1_500L, 3_221_225_472L).map(TunnelTraffic::formatBytes))
        val label = TunnelTraffic.label(TunnelTrafficView(TunnelRate(0, 125_000), TunnelRate(2_000, 0)))
        // The label puts download before upload, first for the rate line and then for the total
        // line.
        assertTrue(label, label.contains("↓ 1.00 Mbps   ↑ 0 Kbps") && label.contains("↓ 0 B   ↑ 2.0 KB"))
    }

    @Test
    fun meterAveragesAcceptedSamplesAndHoldsTheRateBetweenThem() {
        val meter = TunnelTrafficMeter()
        // Accepted samples arrive at 0, 1 000 and 2 000 ms; the sample at 2 500 ms is not
        // accepted, and the earlier rate is held.
        listOf(1L, 2L, 2L).forEachIndexed { i, up -> meter.update(CoreTrafficSample(packed(up, 0), 0), i * 1_000L) }
        assertEquals(1L, meter.update(CoreTrafficSample(packed(2, 0), 0), 2_500).rate.uploadBytesPerSecond)
        val view = meter.update(CoreTrafficSample(packed(8, 0), packed(0, 7)), 3_000)
        // The expected numbers match an integer mean of the last three accepted samples: (1+2+2)/3
        // = 1 held at 2 500 ms, then (2+2+8)/3 = 4 at 3 000 ms.
        assertEquals(TunnelRate(4, 0), view.rate)
        assertEquals(7L, view.total.downloadBytesPerSecond)
    }

    @Test
    fun recoveryRebuildsAfterThreeFailuresThenCoolsDown() {
        val policy = TunnelRecoveryPolicy()
        // A first reading of 10 only waits, and the rise to 11 counts as healthy.
        assertEquals(TunnelRecoveryDecision.WAIT, policy.observe(false, 10, 0))
        assertEquals(TunnelRecoveryDecision.HEALTHY, policy.observe(false, 11, 1))
        val decisions = (2L..7L).map { policy.observe(false, -1, it) }
        // Three readings of −1 in a row: wait, wait, then rebuild; the next three only wait.
        assertEquals(listOf(TunnelRecoveryDecision.WAIT, TunnelRecoveryDecision.WAIT, TunnelRecoveryDecision.REBUILD), decisions.take(3))
        assertTrue(decisions.drop(3).all { it == TunnelRecoveryDecision.WAIT })
        assertEquals(TunnelRecoveryDecision.HEALTHY, policy.observe(false, 12, 8))
        // A reading that stays at 12 also counts as a failure, so the third repeat after 600 005
        // rebuilds again.
        assertEquals(TunnelRecoveryDecision.REBUILD, (0..2).map { policy.observe(false, 12, 600_005L + it) }.last())
    }

    @Test
    fun probePolicyFindsOurNetworkRetriesAndFallsBackForDnsOnly() = runBlocking {
        assertTrue(VpnProbePolicy.isOurNetwork(true, listOf("172.19.0.2"), null, 7))
        // When the third argument is present it must equal the fourth: 8 against 7 fails, null
        // passes.
        assertFalse(VpnProbePolicy.isOurNetwork(true, listOf("172.19.0.2"), 8, 7))
        assertFalse(VpnProbePolicy.isOurNetwork(false, listOf("172.19.0.2")))
        val pauses = mutableListOf<Long>()
        val labels = ArrayDeque(listOf("VPN_WAIT", "DNS_EMPTY", "VPN_WAIT"))
        assertEquals("VPN_WAIT", VpnProbePolicy.startup({ labels.removeFirst() }, { pauses += it }))
        // Two pauses, 1 500 then 2 500 ms, mean three attempts, and the third label is returned.
        assertEquals(listOf(1_500L, 2_500L), pauses)
        // "IO" is returned at once; the pause lambda would throw if it were ever called.
        assertEquals("IO", VpnProbePolicy.startup({ "IO" }, { error("no pause") }))
        assertTrue(VpnProbePolicy.needsStartupRebuild("CONNECT") && !VpnProbePolicy.needsStartupRebuild("EXIT_MISMATCH"))
        // Only a DNS error label such as DNS_RCODE_3 falls back to the second resolver; "TLS" is
        // rethrown.
        assertEquals("scoped", VpnProbePolicy.resolveDns({ throw ProbeFailure("DNS_RCODE_3") }) { "scoped" })
        assertThrows(ProbeFailure::class.java) { runBlocking { VpnProbePolicy.resolveDns({ throw ProbeFailure("TLS") }) { "scoped" } } }
        // Makes runBlocking return Unit, so the test method has the void signature JUnit needs.
        Unit
    }

    @Test
    fun diagnosticNamesReasonsJudgesTheExitAndWritesTheFailure() {
        assertEquals(listOf("TIMEOUT", "DNS", "IO", "VPN_WAIT", "NATIVE", "ERROR"),
            listOf(SocketTimeoutException(), UnknownHostException(), IOException(), ProbeFailure("VPN_WAIT"),
                UnsatisfiedLinkError(), IllegalStateException()).map(ConnectionDiagnostic::reason))
        assertEquals("NO_PROFILE", ConnectionDiagnostic.probeResult(500, null, ""))
        assertEquals("HTTP_503", ConnectionDiagnostic.probeResult(503, "ip=1", "1"))
        assertEquals("OK", ConnectionDiagnostic.probeResult(200, "ts=1\nip=X\nip=Y", "X"))
        assertEquals("EXIT_MISMATCH", ConnectionDiagnostic.probeResult(200, "ip=Y", "X"))
        assertEquals("NO_IP", ConnectionDiagnostic.probeResult(200, "ts=1", "X"))
        // A PROBE failure shows as E50-TIMEOUT in auto mode; −3 seconds is shown as 0, followed by
        // the label of the first probe.
        val text = ConnectionDiagnostic.failure(ConnectionDiagnostic.Stage.PROBE, "TIMEOUT", false, -3, "DNS")
        assertEquals("连接未成功 · 验证 VPN 出口\n${BuildConfig.VERSION_NAME} · E50-TIMEOUT · 自动 · 0秒\n首次校验：DNS", text.lines().take(3).joinToString("\n"))
    }

    @Test
    fun profileEncodingUnescapesOnlyTheSlash() {
        // Only \/ turns into /, while \\/ stays as it is, because its backslash is itself escaped;
        // \" is untouched.
        assertEquals("""{"u":"a/b","q":"\"","w":"\\/"}\""", ProfileEncoding.forYaml("""{"u":"a\/b","q":"\"","w":"\\/"}\"""))
    }

    @Test
    fun durationFormatsHoursBeyondADayAndNeverGoesNegative() {
        // 3 723 000 ms = 1 h 2 min 3 s; 90 000 000 ms = 25 h, with no wrap into days.
        assertEquals("01:02:03", ConnectionDuration.format(3_723_000))
        assertEquals("25:00:00", ConnectionDuration.format(90_000_000))
        // A start stamp later than now, or a stamp of 0, gives 0; a start at 3 000 with now at 4
        // 000 gives 1 000.
        assertEquals(0L, ConnectionDuration.elapsed(5_000, 4_000))
        assertEquals(0L, ConnectionDuration.elapsed(0, 4_000))
        assertEquals(1_000L, ConnectionDuration.elapsed(3_000, 4_000))
    }

    @Test
    fun networkGatePassesOnlyRealChanges() {
        val gate = NetworkChangeGate(mapOf("wifi" to "a"))
        // A network in the seed snapshot is not new, and an unchanged signature is not a change.
        assertFalse(gate.available("wifi"))
        assertFalse(gate.changed("wifi", "a"))
        assertTrue(gate.changed("wifi", "b"))
        assertTrue(gate.available("cell"))
        assertTrue(gate.changed("cell", "c"))
        // A lost network is reported only once, and the second loss is ignored.
        assertTrue(gate.lost("cell"))
        assertFalse(gate.lost("cell"))
    }

    @Test
    fun loginPolicyAllowsOnlyOfficialHttpsOriginsAndTheCallback() {
        assertTrue(LoginPolicy.allowed("https://www.portal.example:443/vpn"))
        // Refused: plain http, a non-default port, user info, a lookalike suffix and text that is
        // not a URL; the allowed case names port 443 explicitly.
        listOf("http://portal.example/", "https://portal.example:8443/", "https://user@portal.example/", "https://portal.example.evil/", "::")
            .forEach { assertFalse(it, LoginPolicy.allowed(it)) }
        assertTrue(LoginPolicy.isCallback("https://callback.example/sso#assertion=x"))
        // The assertion must be in the fragment, not in the query, and only on the callback host.
        assertFalse(LoginPolicy.isCallback("https://callback.example/sso?assertion=x"))
        assertFalse(LoginPolicy.isCallback("https://portal.example/sso#assertion=x"))
    }

    @Test
    fun numericEndpointParsesAddressesAndRefusesNames() {
        assertEquals(51820, NumericEndpoint.parse("[::1]:51820").port)
        assertEquals("10.0.0.1", NumericEndpoint.parse("10.0.0.1:1").address.hostAddress)
        // Rejected: a host name, port 70 000 (above 65 535) and an address with only three parts.
        listOf("vpn.example:51820", "10.0.0.1:70000", "1.2.3:5").forEach { text ->
            assertThrows(text, IllegalArgumentException::class.java) { NumericEndpoint.parse(text) }
        }
    }

    @Test
    fun bypassSelectionDecodesStoredChoicesAndAppliesInAutoModeOnly() {
        // Missing or malformed stored data falls back to the defaults, while "[]" is kept as an
        // explicit empty choice.
        assertEquals(DomesticAppBypass.defaultPackages.toSet(), DomesticAppBypass.decodeSelection(null))
        assertEquals(DomesticAppBypass.defaultPackages.toSet(), DomesticAppBypass.decodeSelection("{oops"))
        assertEquals(emptySet<String>(), DomesticAppBypass.decodeSelection("[]"))
        // Invalid entries, such as one with a space or one without a dot, are dropped and the
        // valid ones kept.
        assertEquals(setOf("com.a.b"), DomesticAppBypass.decodeSelection("""["com.a.b","bad name","nodot"]"""))
        assertTrue(DomesticAppBypass.shouldBypass("com.a.b", false, setOf("com.a.b")))
        assertFalse(DomesticAppBypass.shouldBypass("com.a.b", true, setOf("com.a.b")))
    }
}
