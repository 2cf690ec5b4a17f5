/*
 * Robolectric tests of what connecting stores and of the app-bypass picker. The first test
 * installs a ChatGPT and a Play Store package with known uids and logs in. It then checks the key
 * pair, both profiles and their rules, the consent-then-service start, and that a second connect
 * reuses the device. The second test turns bypass on, adds one launchable app to the picker's
 * selection, and relaunches. It checks that both the switch and the selection persisted, and that
 * the neutral button restores the defaults.
 */
package com.bellator.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Switch
import java.time.Duration
import org.amnezia.awg.crypto.Key
import org.amnezia.awg.crypto.KeyPair
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before
    fun reset() = Harness.reset()

    /**
     * Installs a package under a fixed uid in the shadow PackageManager; with launcher set, it
     * also gets a MAIN/LAUNCHER activity and can appear as a launchable app.
     */
    private fun install(packageName: String, uid: Int, launcher: Boolean = false) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(
            PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid; name = packageName }
            },
        )
        if (launcher) {
            val component = ComponentName(packageName, "$packageName.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun connect(activity: MainActivity) {
        Harness.click(activity, "连接")
        // Waits until the app has launched the VPN consent activity, which is the last step of a
        // connect before the user answers.
        Harness.idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    }

    @Test
    fun connectStoresBothProfilesThenConsentStartsTheServiceAndTheDeviceIsReused() {
        // These uids come back as 10123 for the proxy rule and 10200 for the direct rule.
        install("com.openai.chatgpt", 10_123)
        install("com.android.vending", 10_200)
        val activity = Harness.launch()
        Harness.login(activity, "alice@example.com")
        connect(activity)
        val secure = activity.secure
        val device = JSONObject(secure.get("wg_device")!!)
        val private = secure.get("wg_private")!!
        // The public key derived from the stored private key must equal the one registered for the
        // device, so the two stay a pair.
        assertEquals(KeyPair(Key.fromBase64(private)).publicKey.toBase64(), device.getString("public_key"))
        assertEquals("127.0.0.1", secure.get("expected_exit"))
        val auto = JSONObject(secure.get("profile_auto")!!)
        val global = JSONObject(secure.get("profile_global")!!)
        for (profile in listOf(auto, global)) {
            val proxy = profile.getJSONArray("proxies").getJSONObject(0)
            assertEquals(listOf("127.0.0.1", 51820, device.getString("address").substringBefore('/'), private),
                listOf(proxy.get("server"), proxy.get("port"), proxy.get("ip"), proxy.get("private-key")))
        }
        val autoRules = auto.getJSONArray("rules").let { rules -> List(rules.length()) { rules.getString(it) } }
        // The order matters: the ChatGPT uid goes to the proxy before the Play Store uid goes
        // direct, and both come before the domestic domain rules.
        assertEquals(listOf("UID,10123,BELLATOR", "UID,10200,DIRECT", "DOMAIN-SUFFIX,cn,DIRECT"), autoRules.take(3))
        assertTrue("IP-CIDR,36.96.0.0/11,DIRECT,no-resolve" in autoRules)
        // Global mode keeps only the catch-all rule.
        assertEquals("[\"MATCH,BELLATOR\"]", global.getJSONArray("rules").toString())

        val consent = shadowOf(activity).nextStartedActivityForResult
        // Accepting consent starts AutoVpnService in auto mode; the getBooleanExtra default of
        // true would reveal a missing extra.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AutoVpnService::class.java.name, started.component!!.className)
        assertFalse(started.getBooleanExtra("global", true))

        connect(activity)
        // A second connect leaves the stored device unchanged, so no new device is registered.
        assertEquals(device.toString(), secure.get("wg_device"))
    }

    @Test
    fun bypassSwitchAndPickedAppsSurviveARestart() {
        install("com.example.maps", 10_300, launcher = true)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Harness.click(first.get(), "开启应用绕行")
        // The picker button shows the selection count, 2 defaults here and 3 after one pick.
        Harness.click(first.get(), "选择需要绕行的软件（2）")
        val picker = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Item 0 is the installed maps app, which is added to the two defaults.
        picker.listView.performItemClick(picker.listView, 0, 0)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first activity is destroyed, so the second launch can only learn the choices from
        // storage.
        first.pause().stop().destroy()

        val second = Harness.launch()
        // The flag value 1 is View.FIND_VIEWS_WITH_TEXT, which matches visible text.
        val bypass = ArrayList<android.view.View>().also { second.window.decorView.findViewsWithText(it, "开启应用绕行", 1) }
        assertTrue((bypass.single() as Switch).isChecked)
        assertEquals(setOf("com.example.maps", "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"), DomesticAppBypass.selectedPackages(second))
        Harness.click(second, "选择需要绕行的软件（3）")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(DomesticAppBypass.defaultPackages.toSet(), DomesticAppBypass.selectedPackages(second))
    }
}
