/*
 * Drives MainActivity under Robolectric through connect, traffic, diagnostics and disconnect, and
 * checks the VPN service's static state and the visible screen text. Each test reaches
 * AutoVpnService through the UI: a button click makes the activity ask for a service, and
 * Harness.startRequestedServices runs it. The tunnel, DNS and network behaviour come from the
 * shadows in TunnelShadows.kt, whose companion fields are set before connecting. Those fields live
 * for the whole JVM, so every test starts from the values set in connectAsAlice.
 */
package com.bellator.mobile

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class, ShadowLoopbackDns::class, ShadowVpnNetwork::class])
class ServiceTest {
    private lateinit var activity: MainActivity

    @Before
    fun connectAsAlice() {
        Harness.reset()
        // Touching the lazy value starts the loopback trace server and sets bellator.probe_url
        // before the app launches, so the exit probe reaches that server.
        TracePage.url
        // Static shadow settings carry over from earlier tests, so refusal and the DNS rcode are
        // put back to success here.
        ShadowTunBuilder.refuse = false
        ShadowLoopbackDns.rcode = 0
        // A null prepare result means VpnService.prepare needs no consent, so connecting goes
        // straight to the service.
        ShadowVpnService.setPrepareResult(null)
        activity = Harness.launch()
        Harness.login(activity, "alice@example.com")
    }

    private fun screen(): List<String> {
        // Advances the main looper by 700 ms of virtual time so that posted and delayed UI updates
        // run before the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        return Harness.visibleText(activity.window.decorView)
    }

    private fun connect() {
        Harness.click(activity, "连接")
        // Waits until the activity has queued a service start, then runs it; without the wait,
        // startRequestedServices could find nothing to start.
        Harness.idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null }
        Harness.startRequestedServices()
    }

    private fun disconnect() {
        screen()
        Harness.click(activity, "断开")
        Harness.startRequestedServices()
        // Both the flag and the status text must settle, because the screen and the service state
        // update separately.
        Harness.idleUntil { !AutoVpnService.active && AutoVpnService.status == "未连接" }
        screen()
    }

    @Test
    fun connectShowsStatusTrafficAndRecordsThenDisconnects() {
        connect()
        Harness.idleUntil { AutoVpnService.verified }
        // The stub bridge's reader counts bytes read from the tun file as upload, so these 1,500
        // appended bytes should appear as "↑ 1.5 KB".
        ShadowTunBuilder.tun.appendBytes(ByteArray(1_500))
        Harness.idleUntil { screen().any { "↑ 1.5 KB" in it } }
        val text = screen()
        // The screen text is the failure message, so a mismatch shows what was on screen.
        assertTrue(text.toString(), "已连接 · 自动分流 · 国内网站暂不可达" in text && "断开" in text)
        assertTrue(text.any { it.startsWith("连接时长 00:00:0") })

        Harness.click(activity, "退出账号")
        // Signing out is refused while connected, and only a toast explains why.
        assertEquals("请先断开连接", ShadowToast.getTextOfLatestToast())
        Harness.click(activity, "连接诊断")
        Harness.click(activity, "查看 ChatGPT 连接记录")
        val records = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(records, records.contains("EXIT_PROBE auto OK") && records.contains("CONNECTED auto"))

        disconnect()
        assertTrue(Harness.visibleText(activity.window.decorView).containsAll(listOf("未连接", "连接")))
        // After disconnect there is no tunnel, so no traffic figures are reported.
        assertEquals(null, AutoVpnService.tunnelTraffic())
    }

    @Test
    fun networkChangeRebuildsOnceAndDiagnosticReportIsCopied() {
        connect()
        Harness.idleUntil { AutoVpnService.verified }
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // single() also checks that the service registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        val phone = cm.activeNetwork!!
        // The same network arrives and is then lost twice; the duplicate loss must not trigger a
        // second rebuild.
        callback.onAvailable(phone)
        callback.onLost(phone)
        callback.onLost(phone)
        Harness.idleUntil { AutoVpnService.appTrace.report().contains("NETWORK_CHANGED") && AutoVpnService.verified }
        // Real-time pause so that any extra rebuild has time to log before the count.
        Thread.sleep(500)
        // Splitting the trace after the last "START auto" gives one more piece than there are
        // NETWORK_CHANGED entries, so a single change yields 2 pieces and 1.
        val changes = AutoVpnService.appTrace.report().substringAfterLast("START auto").split("NETWORK_CHANGED").size - 1
        assertEquals("only the loss of a network present at start is a change", 1, changes)
        assertTrue(AutoVpnService.verified)

        Harness.click(activity, "连接诊断")
        Harness.click(activity, "检查 ChatGPT 连接")
        Harness.startRequestedServices()
        // The diagnostic may take a while, so this allows up to 30 s.
        Harness.idleUntil(30_000) { !AutoVpnService.diagnosticRunning }
        assertTrue(AutoVpnService.diagnosticReport, AutoVpnService.diagnosticReport.contains("chatgpt.com cached"))
        Harness.click(activity, "复制诊断结果")
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(AutoVpnService.diagnosticReport, clip)
    }

    @Test
    fun startupRetriesRebuildsFallsBackToGlobalThenReportsTheStage() {
        // A non-zero rcode makes both the resolver answers and the VPN network's own lookups fail,
        // so every exit probe fails at the DNS stage.
        ShadowLoopbackDns.rcode = 2
        connect()
        Harness.idleUntil(40_000) { AutoVpnService.status.startsWith("连接未成功") }
        val status = AutoVpnService.status
        assertTrue(status, status.contains("E50-DNS_SYSTEM · 兼容") && status.contains("首次校验：DNS_SYSTEM"))
        val trace = AutoVpnService.appTrace.report()
        assertTrue(trace, Regex("STARTUP_REBUILD[\\s\\S]*GLOBAL_FALLBACK[\\s\\S]*FAILED E50").containsMatchIn(trace))
        // Counts only the failed probes since the last start, across the retries, the rebuild and
        // the global fallback.
        assertEquals(9, Regex("EXIT_PROBE \\w+ DNS_SYSTEM").findAll(trace.substringAfterLast("START auto")).count())
        assertFalse(AutoVpnService.active)
    }

    @Test
    fun refusedInterfaceFailsAtTheTunnelStage() {
        // establish() then returns null, as it does when the OS will not grant the interface.
        ShadowTunBuilder.refuse = true
        connect()
        Harness.idleUntil { AutoVpnService.status.startsWith("连接未成功") }
        assertTrue(AutoVpnService.status, AutoVpnService.status.contains("E20-PERMISSION · 自动"))
    }

    @Test
    fun bypassedAppsLeaveTheTunnelInAutoModeOnly() {
        // The package must be installed for the bypass to find it on the device.
        shadowOf(activity.packageManager).installPackage(
            android.content.pm.PackageInfo().apply {
                packageName = "com.ss.android.ugc.aweme"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.ss.android.ugc.aweme" }
            },
        )
        DomesticAppBypass.setEnabled(activity, true)
        // The recorded list is static and keeps entries from earlier connects, so it is cleared
        // before each one.
        ShadowTunBuilder.disallowed.clear()
        connect()
        Harness.idleUntil { AutoVpnService.verified }
        assertEquals(listOf("com.ss.android.ugc.aweme"), ShadowTunBuilder.disallowed)
        disconnect()
        ShadowTunBuilder.disallowed.clear()
        // Compatibility mode must add no app exclusions, which is checked below.
        Harness.click(activity, "兼容模式")
        connect()
        Harness.idleUntil { AutoVpnService.verified }
        assertTrue(AutoVpnService.status.startsWith("已连接 · 兼容模式"))
        assertEquals(emptyList<String>(), ShadowTunBuilder.disallowed)
        disconnect()
    }
}
