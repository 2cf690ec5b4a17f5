package com.bellator.mobile

import android.content.Context

/** The app's private string store: account tokens, the VPN identity, profiles and settings. */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("bellator_secure", Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /** Drops the login tokens; the account email stays to tell a returning account from another. */
    fun clearSession() = removeAll("access", "refresh")

    fun clearVpnIdentity() =
        removeAll("wg_private", "wg_device", "device_node", "device_origin", "pending_private", "pending_public")

    private fun removeAll(vararg keys: String) {
        prefs.edit().apply { keys.forEach(::remove) }.apply()
    }
}
