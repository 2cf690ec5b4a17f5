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

    /** Starts each service that the app asked for, with the intent it gave, as the OS would. */
    fun startRequestedServices(): List<ServiceController<AutoVpnService>> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedService }.toList().map {
            Robolectric.buildService(AutoVpnService::class.java, it).create().startCommand(0, 1)
        }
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
        click(activity, "使用 AI WorkPort 账号登录")
        val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
    }
}
