/*
 * Robolectric tests of the account flow on MainActivity against the loopback backend stub. Login
 * stores the email in lower case and shows the month's usage, and logout clears the refresh token.
 * The login page refuses empty callbacks and lookalike hosts, and a failed exchange leaves no
 * session. An expired access token turns usage into an error and sends Connect back to the login
 * page. An account without a plan gets the plan message.
 */
package com.bellator.mobile

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var activity: MainActivity

    /**
     * Companion fields of AutoVpnService persist across tests in one JVM, so they are reset before
     * each test.
     */
    @Before
    fun launch() {
        Harness.reset()
        activity = Harness.launch()
    }

    private fun screen() = Harness.visibleText(activity.window.decorView)

    /**
     * True while the login WebView covers the screen: neither the login button text nor the
     * connect button text is visible.
     */
    private fun onLoginPage() = "使用 AI WorkPort 账号登录" !in screen() && "连接" !in screen()

    @Test
    fun logInShowsMonthlyUsageAndLogOutBringsLoginBack() {
        Harness.login(activity, "Alice@Example.com")
        assertEquals("alice@example.com", activity.secure.get("wg_account_email"))
        Harness.idleUntil { screen().any { it.startsWith("本月账号累计流量：3.22 GB") } }
        assertTrue("连接" in screen())
        Harness.click(activity, "退出账号")
        assertTrue("使用 AI WorkPort 账号登录" in screen())
        assertNull(activity.secure.get("refresh"))
        Harness.click(activity, "开源许可")
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("GPL-3.0"))
    }

    @Test
    fun loginPageRefusesBadCallbacksAndForeignPagesAndBackClosesIt() {
        // An empty assertion after the fragment marker is rejected before any exchange.
        Harness.navigateLogin(activity, "https://callback.example/sso#assertion=")
        assertEquals("登录链接无效", ShadowToast.getTextOfLatestToast())
        // A host that only begins with the portal's name is blocked, and the login page stays
        // open.
        Harness.navigateLogin(activity, "https://portal.example.evil.test/vpn")
        assertEquals("已阻止非官方登录跳转", ShadowToast.getTextOfLatestToast())
        assertTrue(onLoginPage())
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue("使用 AI WorkPort 账号登录" in screen())
    }

    @Test
    fun failedExchangeLeavesTheAppLoggedOut() {
        // An assertion that is not encoded JSON makes the exchange fail, and no refresh token is
        // stored.
        Harness.navigateLogin(activity, "https://callback.example/sso#assertion=not-an-assertion")
        Harness.idleUntil { ShadowToast.getTextOfLatestToast() == "登录未完成，请重试" }
        assertTrue("使用 AI WorkPort 账号登录" in screen())
        assertNull(activity.secure.get("refresh"))
    }

    @Test
    fun expiredSessionFailsUsageThenConnectLogsOut() {
        Harness.login(activity, "alice@example.com")
        // Replacing the access token with "expired" makes the backend's next authorized call fail.
        activity.secure.put("access", "expired")
        // Advances the main looper 60 s, so delayed work posted there gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        Harness.idleUntil { "本月账号累计流量：暂时无法读取" in screen() }
        Harness.click(activity, "连接")
        Harness.idleUntil { "使用 AI WorkPort 账号登录" in screen() }
        // After connect fails with the bad token, the app returns to the login page and shows the
        // fetch-failure message.
        assertTrue("获取连接失败，请检查网络或重新登录" in screen())
    }

    @Test
    fun accountWithoutPlanSeesThePlanMessage() {
        Harness.login(activity, "bob@example.com")
        Harness.click(activity, "连接")
        Harness.idleUntil { "账号当前无法使用 VPN，请检查套餐" in screen() }
        assertTrue("连接" in screen())
    }
}
