package com.bellator.mobile

internal class InterceptLoginTask(
    private val activity: MainActivity,
    private val assertion: String,
) {
    fun execute() {
        activity.api.save(activity.api.exchange(assertion))
        // Lowercasing keeps a case-only email difference from counting as another account and
        // wiping the VPN identity.
        val account = activity.api.request("/me").getString("email").lowercase()
        val prefs = activity.secure
        if (prefs.get("wg_account_email") != account) {
            // The VPN identity and cached profiles belong to one account;
            // drop them when another account logs in.
            prefs.clearVpnIdentity()
            prefs.remove("profile_auto")
            prefs.remove("profile_global")
        }
        prefs.put("wg_account_email", account)
    }
}
