/*
 * Builds the app's whole screen in code, signs the user in through an embedded WebView, prepares a
 * device key and routing profiles, and starts or stops AutoVpnService. A login callback URL is
 * caught in the WebView, its assertion is exchanged on the IO dispatcher by InterceptLoginTask,
 * and success sets loggedIn. Connecting runs PrepareConnectionTask off the main thread, asks for
 * VPN consent and starts the service with the compatibility flag. Two main-scope loops poll: one
 * re-renders every 700 ms from the service's static state, the other refreshes monthly usage every
 * minute. The busy flag and the web field block most actions while a connection is being prepared
 * or the login page is open.
 */
package com.bellator.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject

class MainActivity : Activity() {
    internal lateinit var secure: SecureStore
    internal lateinit var api: ApiClient
    private lateinit var page: LinearLayout
    private lateinit var status: TextView
    private lateinit var duration: TextView
    private lateinit var speed: TextView
    private lateinit var monthlyUsage: TextView
    private lateinit var login: Button
    private lateinit var connect: Button
    private lateinit var appBypass: Button
    private lateinit var appBypassEnabled: Switch
    private lateinit var appBypassInfo: TextView
    private lateinit var compatibility: Switch
    private lateinit var diagnose: Button
    private lateinit var diagnostic: TextView
    private lateinit var diagnosticPanel: LinearLayout
    /**
     * SupervisorJob keeps one failed child from cancelling the polling loops; the Main dispatcher
     * lets every launched block touch views directly, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Reset whenever the tracked connection start time changes, so rates and totals never mix two
     * sessions.
     */
    private val trafficMeter = TunnelTrafficMeter()
    /**
     * Derived from whether a refresh token is stored; it decides whether the login or the connect
     * button shows.
     */
    private var loggedIn = false
    /**
     * True only while prepareConnection is fetching; it disables the controls and pauses polling
     * so the progress status text is not overwritten.
     */
    private var busy = false
    /**
     * The connectedSinceElapsedMs value of the session the meter is tracking, or 0 when none is
     * shown.
     */
    private var trafficSessionStart = 0L
    /**
     * elapsedRealtime of the last usage request; 0 makes the next unforced refresh run at once.
     */
    private var lastUsageRefresh = 0L
    /**
     * Guards against a second exchange, because intercept can see the same callback URL from both
     * shouldOverrideUrlLoading and onPageStarted.
     */
    private var exchanging = false
    /**
     * Non-null exactly while the login page is open; render polling and usage refresh skip while
     * it is set.
     */
    private var web: WebView? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        secure = SecureStore(this)
        api = ApiClient(secure)
        // Converts layout sizes to pixels via dp(); at density 2.75, dp(d, 24) gives 66 px.
        val d = resources.displayMetrics.density
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(d, 24), dp(d, 32), dp(d, 24), dp(d, 24))
            setBackgroundColor(Color.rgb(6, 17, 31))
        }
        page.addView(label(d, "BELLATOR", 32f))
        page.addView(label(d, "国内直连 · 海外加密连接", 15f, Color.rgb(158, 214, 226)))
        status = label(d, "未连接", 22f).also { it.setPadding(0, dp(d, 22), 0, dp(d, 2)) }
        page.addView(status)
        duration = label(d, "连接时长 00:00:00", 15f, Color.rgb(80, 213, 190)).also { it.visibility = View.GONE }
        page.addView(duration)
        speed = label(d, "近 3 秒平均速率\n↓ 0 Kbps   ↑ 0 Kbps\n本次 VPN 流量  ↓ 0 B   ↑ 0 B", 14f, Color.rgb(80, 213, 190)).also { it.visibility = View.GONE }
        page.addView(speed)
        monthlyUsage = label(d, "本月账号累计流量：读取中…", 14f, Color.rgb(80, 213, 190)).also { it.visibility = View.GONE }
        page.addView(monthlyUsage)
        login = Button(this).apply { text = "使用 AI WorkPort 账号登录"; setOnClickListener { openLogin() } }
        page.addView(login)
        connect = Button(this).apply {
            text = "连接"
            setOnClickListener {
                // One button toggles: while the service is active it sends the STOP action,
                // otherwise it starts preparation; render sets the matching label.
                if (AutoVpnService.active) startService(Intent(this@MainActivity, AutoVpnService::class.java).setAction("STOP"))
                else prepareConnection()
            }
        }
        page.addView(connect)
        page.addView(label(d, "应用绕行开关", 16f, Color.rgb(80, 213, 190)).apply { setPadding(0, dp(d, 16), 0, 0) })
        appBypassEnabled = Switch(this).apply {
            text = "开启应用绕行"
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(0, dp(d, 4), 0, 0)
            // The initial state is set before the listener is attached, so no event fires during
            // setup and appBypassInfo, created below, is ready before the listener can run.
            isChecked = DomesticAppBypass.isEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, enabled ->
                DomesticAppBypass.setEnabled(this@MainActivity, enabled)
                appBypassInfo.text = appBypassInfoLabel(enabled)
                // The choice is saved at once, but a running connection keeps its old routing
                // until the next connect, as the toast says.
                toast(if (AutoVpnService.active) "已保存；断开后重新连接生效" else if (enabled) "应用绕行已开启" else "应用绕行已关闭")
            }
        }
        page.addView(appBypassEnabled)
        appBypassInfo = label(d, appBypassInfoLabel(appBypassEnabled.isChecked), 12f, Color.LTGRAY)
        page.addView(appBypassInfo)
        appBypass = Button(this).apply { text = appBypassLabel(); setOnClickListener { showAppBypassPicker() } }
        page.addView(appBypass)
        page.addView(label(d, "先选软件，再打开上方开关。选择清单仅保存在本机；更改在下次连接时生效。", 12f, Color.LTGRAY))
        compatibility = Switch(this).apply { text = "兼容模式"; setTextColor(Color.LTGRAY); setPadding(0, dp(d, 14), 0, 0) }
        page.addView(compatibility)
        page.addView(label(d, "网络异常时开启，全部流量将通过 VPN。", 12f, Color.LTGRAY))

        val diagnosticToggle = Button(this).apply { text = "连接诊断" }
        page.addView(diagnosticToggle)
        diagnosticPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        // Flips the panel between shown and hidden and relabels the toggle to match.
        diagnosticToggle.setOnClickListener {
            diagnosticPanel.visibility = if (diagnosticPanel.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            diagnosticToggle.text = if (diagnosticPanel.visibility == View.VISIBLE) "收起连接诊断" else "连接诊断"
        }
        diagnose = Button(this).apply {
            text = "检查 ChatGPT 连接"
            // The check runs inside the service; render enables this button and switches its text
            // from the service's verified and diagnosticRunning flags.
            setOnClickListener { startService(Intent(this@MainActivity, AutoVpnService::class.java).setAction("DIAGNOSE")) }
        }
        diagnosticPanel.addView(diagnose)
        // Selectable so users can copy parts of it; render refreshes the text on every pass.
        diagnostic = label(d, AutoVpnService.diagnosticReport, 12f, Color.LTGRAY).apply { setTextIsSelectable(true) }
        diagnosticPanel.addView(diagnostic)
        diagnosticPanel.addView(Button(this).apply {
            text = "复制诊断结果"
            setOnClickListener {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText("BELLATOR 诊断", AutoVpnService.diagnosticReport),
                )
                toast("已复制，可粘贴反馈")
            }
        })
        diagnosticPanel.addView(Button(this).apply {
            text = "查看 ChatGPT 连接记录"
            setOnClickListener {
                // Read once, so the copied text is exactly what the dialog showed.
                val report = AutoVpnService.appTrace.report()
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("ChatGPT 连接记录")
                    .setMessage(report)
                    .setPositiveButton("复制") { _, _ ->
                        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
                            ClipData.newPlainText("BELLATOR 连接记录", report),
                        )
                        toast("已复制")
                    }
                    .setNegativeButton("关闭", null)
                    .show()
            }
        })
        diagnosticPanel.addView(label(d, "诊断只访问公开地址；记录仅保存在本机，不读取账号、聊天或密码。", 11f, Color.GRAY))
        page.addView(diagnosticPanel)
        page.addView(Button(this).apply {
            text = "退出账号"
            setOnClickListener {
                // Signing out is refused while connected or preparing; it clears the session and
                // both stored profiles, so the next connect has to build them again in provision.
                if (!AutoVpnService.active && !busy) {
                    secure.clearSession()
                    secure.remove("profile_auto")
                    secure.remove("profile_global")
                    loggedIn = false
                    // Resetting the timestamp lets the next login fetch usage at once instead of
                    // waiting out the 60-second window.
                    lastUsageRefresh = 0L
                    monthlyUsage.text = "本月账号累计流量：读取中…"
                    render()
                    // Removes all WebView cookies so the next login page starts without the old
                    // web session.
                    CookieManager.getInstance().removeAllCookies(null)
                }
                else toast("请先断开连接")
            }
        })
        page.addView(Button(this).apply {
            text = "开源许可"
            setOnClickListener {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("开源许可")
                    .setMessage("包含 ClashMetaForAndroid / Mihomo (GPL-3.0) 与 WireGuard 密钥实现 (Apache-2.0)。完整源码、版本和许可随候选包提供。")
                    .setPositiveButton("确定", null)
                    .show()
            }
        })
        page.addView(label(d, BuildConfig.VERSION_NAME, 11f, Color.GRAY).apply { gravity = Gravity.CENTER_HORIZONTAL })
        // The page is attached before the first render so the views exist on screen when it fills
        // them in.
        showPage()
        loggedIn = secure.get("refresh") != null
        render()
        // Skipped while busy, since render would replace the progress status with the service's
        // status, and while the login page covers the screen.
        scope.launch {
            while (isActive) {
                delay(700)
                if (!busy && web == null) render()
            }
        }
        // Forces a refresh every minute; refreshMonthlyUsage still returns early when logged out,
        // busy or on the login page.
        scope.launch {
            while (isActive) {
                delay(60_000)
                refreshMonthlyUsage(force = true)
            }
        }
    }

    private fun label(d: Float, s: String, size: Float, color: Int = Color.WHITE) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); setPadding(0, dp(d, 8), 0, dp(d, 8)); setLineSpacing(0f, 1.08f)
    }

    /**
     * A view with a parent cannot be added again, so the page is detached from any old ScrollView
     * before a new one wraps it after the login page closes.
     */
    private fun showPage() {
        (page.parent as? ViewGroup)?.removeView(page)
        setContentView(ScrollView(this).apply { addView(page) })
    }

    /**
     * Rebuilds every visible state from AutoVpnService's static fields plus the local flags; it is
     * cheap enough to run every 700 ms.
     */
    private fun render() {
        status.text = AutoVpnService.status
        monthlyUsage.visibility = if (loggedIn) View.VISIBLE else View.GONE
        // The unforced call is throttled to once per 60 seconds, so calling it on every render
        // sends few requests.
        if (loggedIn) refreshMonthlyUsage()
        val connectedAt = AutoVpnService.connectedSinceElapsedMs
        duration.visibility = if (AutoVpnService.active && connectedAt > 0L) View.VISIBLE else View.GONE
        if (duration.visibility == View.VISIBLE) {
            duration.text = "连接时长 ${
                ConnectionDuration.format(
                    ConnectionDuration.elapsed(connectedAt, SystemClock.elapsedRealtime()),
                )
            }"
        }
        speed.visibility = duration.visibility
        if (speed.visibility == View.VISIBLE) {
            // A new connectedAt means a new session: a reconnect moving it from 5000 to 92000
            // resets the meter before the first sample is taken.
            if (trafficSessionStart != connectedAt) {
                trafficSessionStart = connectedAt
                trafficMeter.reset()
            }
            val traffic = AutoVpnService.tunnelTraffic()
            // tunnelTraffic may return null, and the fallback text is shown then.
            speed.text = traffic?.let {
                TunnelTraffic.label(trafficMeter.update(it, SystemClock.elapsedRealtime()))
            } ?: "VPN 流量统计暂不可用"
        } else if (trafficSessionStart != 0L) {
            trafficSessionStart = 0L
            trafficMeter.reset()
        }
        diagnose.isEnabled = AutoVpnService.verified && !AutoVpnService.diagnosticRunning && !busy
        diagnose.text = if (AutoVpnService.diagnosticRunning) "正在检查…" else "检查 ChatGPT 连接"
        diagnostic.text = AutoVpnService.diagnosticReport
        login.visibility = if (loggedIn) View.GONE else View.VISIBLE
        connect.visibility = if (loggedIn) View.VISIBLE else View.GONE
        connect.text = if (AutoVpnService.active) "断开" else "连接"
        connect.isEnabled = !busy
        compatibility.isEnabled = !AutoVpnService.active && !busy
        appBypassEnabled.isEnabled = !busy
        appBypass.isEnabled = !busy
        appBypass.text = appBypassLabel()
    }

    private fun appBypassLabel(): String {
        // If reading the selection throws, the count falls back to 0 rather than breaking render.
        val count = runCatching { DomesticAppBypass.selectedPackages(this).size }.getOrDefault(0)
        return "选择需要绕行的软件（$count）"
    }

    private fun appBypassInfoLabel(enabled: Boolean): String {
        return if (enabled) {
            "开关已开启：仅自动分流模式下，你选中的软件才绕过 VPN；兼容模式仍全部走 VPN。"
        } else {
            "开关已关闭：即使选了软件，它们也仍通过 VPN。打开后才会绕行。"
        }
    }

    /**
     * Edits go to a local copy of the selection; only the save button stores it, and cancel
     * discards it.
     */
    private fun showAppBypassPicker() {
        if (busy) {
            toast("连接设置正在应用，请稍后再修改")
            return
        }
        val apps = DomesticAppBypass.launchableApps(packageManager, packageName)
        val selected = DomesticAppBypass.selectedPackages(this).toMutableSet()
        // apps holds pairs of package name and display label; checked is aligned with apps by
        // index.
        val checked = BooleanArray(apps.size) { apps[it].first in selected }
        val labels = apps.map { "${it.second}  (${it.first})" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("选择绕过 VPN 的应用")
            .setMultiChoiceItems(labels, checked) { _, which, enabled ->
                if (enabled) selected.add(apps[which].first) else selected.remove(apps[which].first)
            }
            .setPositiveButton("保存") { _, _ ->
                DomesticAppBypass.saveSelection(this, selected)
                render()
                toast("已保存；下次连接时生效")
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("清空选择") { _, _ ->
                DomesticAppBypass.saveSelection(this, DomesticAppBypass.defaultPackages)
                render()
                toast("已清空绕行应用")
            }
            .show()
    }

    private fun refreshMonthlyUsage(force: Boolean = false) {
        if (!loggedIn || busy || web != null) return
        // Unforced calls inside the window return: last at 100000 ms and now at 130000 ms gives
        // 30000 < 60000, so nothing is sent.
        if (!force && lastUsageRefresh > 0L &&
            SystemClock.elapsedRealtime() - lastUsageRefresh < 60_000L
        ) return
        // Stamped before the request, so overlapping calls don't send twice, and a failure also
        // waits for the next window.
        lastUsageRefresh = SystemClock.elapsedRealtime()
        // The stored account email serves as a generation marker; a result that arrives after
        // logout or an account change is dropped.
        val generation = secure.get("wg_account_email")
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { RefreshUsageTask(this@MainActivity).execute() }
            }.onSuccess { usage ->
                if (!loggedIn || generation != secure.get("wg_account_email")) return@onSuccess
                // month_bytes is preferred, then period_bytes, then 0.
                monthlyUsage.text =
                    "本月账号累计流量：${
                        TunnelTraffic.formatBytes(
                            usage.optLong("month_bytes", usage.optLong("period_bytes", 0)),
                        )
                    }\n覆盖本账号所有设备的 VPN 流量"
            }.onFailure {
                // Cancellation means the activity is being destroyed, so no view is updated.
                if (it is CancellationException) return@onFailure
                if (loggedIn && generation == secure.get("wg_account_email")) {
                    monthlyUsage.text = "本月账号累计流量：暂时无法读取"
                }
            }
        }
    }

    private fun openLogin() {
        // toast returns Unit, so this shows the message and leaves.
        if (busy || AutoVpnService.active) return toast("请先断开连接")
        // Each new login page starts ready to accept one callback.
        exchanging = false
        val webView = WebView(this).also { web = it }
        // JavaScript and DOM storage are on for the login page; file and content access, mixed
        // content and extra windows are off.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Only top-level navigations are checked; iframes and subresources load without
                // interception.
                if (!request.isForMainFrame) return false
                return intercept(view, request.url.toString())
            }

            override fun onPageStarted(view: WebView, url: String?, icon: Bitmap?) {
                // Also sees page starts that shouldOverrideUrlLoading does not, such as the
                // initial loadUrl; the return value is ignored here, so blocking relies on
                // stopLoading.
                if (url != null) intercept(view, url)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Any certificate error cancels the load; the page never proceeds past it.
                handler.cancel()
                toast("登录证书验证失败，已停止")
            }
        }
        // The WebView replaces the page as the content view; the page stays in memory and showPage
        // reattaches it.
        setContentView(webView)
        webView.loadUrl("https://portal.example/vpn")
    }

    /**
     * Returns true when the navigation was handled here and must not continue in the WebView.
     */
    private fun intercept(view: WebView, value: String): Boolean {
        if (LoginPolicy.isCallback(value)) {
            view.stopLoading()
            if (exchanging) return true
            // The assertion arrives in the URL fragment; read it as a query string.
            val assertion = Uri.parse("https://local.invalid/?${Uri.parse(value).encodedFragment}")
                .getQueryParameter("assertion")
            // With fragment "assertion=abc&x=1" the parse yields "abc"; a missing fragment becomes
            // the query "null" and yields null, which is rejected, as is anything over 16000
            // chars.
            if (assertion.isNullOrBlank() || assertion.length > 16_000) {
                toast("登录链接无效")
                return true
            }
            // Set before launching, so a repeat callback for the same URL returns early.
            exchanging = true
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { InterceptLoginTask(this@MainActivity, assertion).execute() } }
                    .onSuccess { loggedIn = true; lastUsageRefresh = 0L; closeLogin(); toast("登录成功，点击连接即可"); render() }
                    .onFailure {
                        // Cancelled with the activity: the exchange may have saved the login.
                        if (it is CancellationException) return@onFailure
                        // A failed exchange clears whatever session data exists and returns to the
                        // main page logged out.
                        secure.clearSession(); loggedIn = false; closeLogin(); toast("登录未完成，请重试")
                    }
            }
            return true
        }
        // Any other non-allowed address is stopped, and true cancels it when called from
        // shouldOverrideUrlLoading.
        if (!LoginPolicy.allowed(value)) { view.stopLoading(); toast("已阻止非官方登录跳转"); return true }
        return false
    }

    /**
     * Stops, detaches, clears and destroys the WebView; clearing web re-enables polling and usage
     * refresh before the page is restored.
     */
    private fun closeLogin() {
        web?.let { it.stopLoading(); (it.parent as? ViewGroup)?.removeView(it); it.clearHistory(); it.destroy() }
        web = null
        showPage()
        render()
    }

    private fun prepareConnection() {
        if (busy) return
        busy = true
        // Render runs first so the buttons disable, then the progress text replaces the status,
        // and the paused poll leaves it alone.
        render()
        status.text = "正在获取连接信息…"
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { PrepareConnectionTask(this@MainActivity).execute() }
            }.onSuccess {
                busy = false
                // Returns a consent intent when the user must still approve, or null when consent
                // is already granted.
                val intent = VpnService.prepare(this@MainActivity)
                // Request code 100 is the one onActivityResult checks.
                if (intent != null) @Suppress("DEPRECATION") startActivityForResult(intent, 100)
                else startVpn()
            }.onFailure {
                // On cancellation busy is left set, since the activity is going away.
                if (it is CancellationException) return@onFailure
                busy = false
                val http = it as? ApiFailure
                // A 401 ends the session and shows the login button again; a 403 gets its own plan
                // message below.
                if (http?.status == 401) { secure.clearSession(); loggedIn = false }
                render()
                status.text = if (http?.status == 403) "账号当前无法使用 VPN，请检查套餐" else "获取连接失败，请检查网络或重新登录"
                toast(status.text.toString())
            }
        }
    }

    /**
     * Blocking steps in order: confirm the account, choose a node, make sure a key is registered
     * for that node, build both profiles and store the expected exit host.
     */
    internal fun provision() {
        val currentEmail = api.request("/me").getString("email").lowercase()
        // require throws if the server's email, lowercased, differs from the stored one, stopping
        // before any device work.
        require(currentEmail == secure.get("wg_account_email"))
        val nodes = api.nodes()
        val candidates = List(nodes.length()) { nodes.getJSONObject(it) }
        // Picks the first node that is unlocked (a missing locked field counts as locked),
        // AVAILABLE and has an amneziawg block; with none, error throws.
        val node = candidates.firstOrNull {
            !it.optBoolean("locked", true) && it.optString("status") == "AVAILABLE" &&
                it.optJSONObject("amneziawg") != null
        } ?: error("No node")
        var private = secure.get("wg_private")
        var device = secure.get("wg_device")?.let(::JSONObject)
        // The stored device is reused only if key and device exist and were made for this node id
        // and origin; a different node means provisioning again.
        val sameDevice = private != null && device != null &&
            secure.get("device_node") == node.getInt("id").toString() &&
            secure.get("device_origin") == "https://portal.example/bellator"
        if (!sameDevice) {
            // Key order is pending key, then current key, then a new one saved as pending before
            // the request, so a retry after a failed request sends the same key.
            val key = secure.get("pending_private") ?: private ?: KeyPair().privateKey.toBase64().also {
                secure.put("pending_private", it)
            }
            val body = JSONObject()
                .put("name", "BELLATOR Android")
                .put("platform", "ANDROID")
                .put("node_id", node.getInt("id"))
                .put("device_identifier", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                .put("server_managed_key", false)
                .put("public_key", KeyPair(Key.fromBase64(key)).publicKey.toBase64())
                .put("use_preshared_key", false)
            device = api.request("/devices/provision", body)
            // The key and device are committed only after the server answers, then the pending
            // entries are removed.
            secure.put("wg_private", key)
            secure.put("wg_device", device.toString())
            secure.put("device_node", node.getInt("id").toString())
            secure.put("device_origin", "https://portal.example/bellator")
            secure.remove("pending_private")
            secure.remove("pending_public")
            private = key
        }
        // Asset lists drop blank lines and lines starting with #.
        val cnDomains = assets.open("cn-domains.list").bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        val cnIps = assets.open("cn-ip.txt").bufferedReader().readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        // -1 when the app is not installed.
        val chatGPTUid = runCatching { packageManager.getApplicationInfo("com.openai.chatgpt", 0).uid }.getOrDefault(-1)
        // Packages that are not installed throw and are dropped; UIDs that are not positive are
        // filtered out.
        val directUids = RoutingConfig.playPackages.mapNotNull {
            runCatching { packageManager.getApplicationInfo(it, 0).uid }.getOrNull()
        }.filter { it > 0 }.toSet()
        // The two profiles differ only in the global flag, false for automatic and true for
        // global; startVpn passes the compatibility switch as the global extra.
        secure.put("profile_auto", RoutingConfig.create(device!!, private!!, node, cnDomains, cnIps, false, chatGPTUid, directUids).toString())
        secure.put("profile_global", RoutingConfig.create(device, private, node, cnDomains, cnIps, true, chatGPTUid, directUids).toString())
        val endpoint = node.getJSONObject("amneziawg").getString("endpoint")
        secure.put("expected_exit", endpoint.substringBeforeLast(':'))
    }

    private fun startVpn() {
        val intent = Intent(this, AutoVpnService::class.java).putExtra("global", compatibility.isChecked)
        // Android 8 and later require startForegroundService for this start.
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent) else startService(intent)
        render()
    }

    @Deprecated("Android compatibility")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // Only request 100 is handled; declined consent shows a toast and starts nothing.
        if (request == 100 && result == RESULT_OK) startVpn() else if (request == 100) toast("未授权 VPN，未建立连接")
    }

    @Deprecated("Android compatibility")
    override fun onBackPressed() { if (web != null) closeLogin() else super.onBackPressed() }
    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_LONG).show()
    /**
     * Truncates toward zero, so 3 dp at density 1.5 gives 4 px.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()

    /**
     * Cancelling the scope stops both polling loops and any pending task result from touching
     * views.
     */
    override fun onDestroy() { web?.destroy(); scope.cancel(); super.onDestroy() }
}
