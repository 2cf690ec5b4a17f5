package com.bellator.mobile

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.bellator.backend.BackendStub
import java.util.Base64
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** The backend stand-in on loopback, and the part of Android that the host plays here. */
object Harness {
    val backend: BackendStub by lazy { BackendStub().also { System.setProperty("bellator.base_url", it.url) } }

    fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private var running: ServiceController<AutoVpnService>? = null

    /** Clears what one test leaves behind in the app's and the host's state. */
    fun reset() {
        running = null
        AutoVpnService.active = false
        AutoVpnService.status = "未连接"
        AutoVpnService.verified = false
        AutoVpnService.connectedSinceElapsedMs = 0L
    }

    /** Delivers each intent that the app sent to its service, as the OS would: one running instance. */
    fun startRequestedServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.forEach { intent ->
            val service = running ?: Robolectric.buildService(AutoVpnService::class.java, intent).create().also { running = it }
            service.withIntent(intent).startCommand(0, 1)
        }
    }

    fun launch(): MainActivity {
        backend
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Logs in through the login page's callback and waits for the exchange to finish. */
    fun login(activity: MainActivity, email: String) {
        navigateLogin(activity, callback(email))
        idleUntil { ShadowToast.getTextOfLatestToast() == "登录成功，点击连接即可" }
    }

    fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun click(activity: MainActivity, text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        checkNotNull(find(activity.window.decorView)) { "No \"$text\" on screen" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the sign-in portal hands back: the callback that carries the account's assertion. */
    fun callback(email: String): String =
        "https://callback.example/sso#assertion=" +
            Base64.getUrlEncoder().withoutPadding().encodeToString("""{"email":"$email"}""".toByteArray())

    /** Opens the login page and navigates it to [url], as the portal's redirect would. */
    fun navigateLogin(activity: MainActivity, url: String) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        if (content.getChildAt(0) !is WebView) click(activity, "使用 AI WorkPort 账号登录")
        val web = content.getChildAt(0) as WebView
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
    }
}
