/*
 * Keeps the user's chosen bypass packages and an on/off switch, both stored as strings in
 * SecureStore. The selection is written as a sorted JSON array and read back with a fallback to
 * the built-in default packages. Every name must pass validPackageName on both write and read.
 * launchableApps and installedPackages query PackageManager to offer choices and drop uninstalled
 * entries, and shouldBypass makes the per-package decision, returning false in global mode.
 */
package com.bellator.mobile

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import org.json.JSONArray

/** 本机应用绕行选择，默认包含抖音系应用。 */
object DomesticAppBypass {
    private const val STORAGE_KEY = "domestic_bypass_packages"
    private const val ENABLED_KEY = "domestic_bypass_enabled"

    internal val defaultPackages = listOf(
        "com.ss.android.ugc.aweme",      // 抖音
        "com.ss.android.ugc.aweme.lite", // 极速版
    )

    /** Off until the user turns the switch on. */
    fun isEnabled(context: Context): Boolean = SecureStore(context).get(ENABLED_KEY) == "true"

    fun setEnabled(
        context: Context,
        enabled: Boolean,
    ) = SecureStore(context).put(ENABLED_KEY, enabled.toString())

    fun selectedPackages(context: Context): Set<String> =
        decodeSelection(SecureStore(context).get(STORAGE_KEY))

    fun saveSelection(
        context: Context,
        packageNames: Collection<String>,
    ) {
        // Invalid names are dropped and duplicates removed, then the first 128 are kept and
        // sorted; for example, ["b.c", "bad", "a.b", "b.c"] is saved as ["a.b","b.c"].
        val sanitized = packageNames
            .asSequence()
            .filter(::validPackageName)
            .distinct()
            .take(128)
            .sorted()
            .toList()
        SecureStore(context).put(STORAGE_KEY, JSONArray(sanitized).toString())
    }

    internal fun decodeSelection(value: String?): Set<String> {
        // A null value, meaning nothing has been saved, and unparsable JSON both fall back to the
        // defaults, but a saved "[]" yields an empty set, so the user can clear the defaults.
        if (value == null) return defaultPackages.toSet()
        return runCatching {
            val array = JSONArray(value)
            (0 until array.length())
                .mapNotNull { index -> array.optString(index).takeIf { validPackageName(it) } }
                .toSet()
        }.getOrDefault(defaultPackages.toSet())
    }

    /**
     * Requires at least two dot-separated segments of letters, digits or underscores; "a.b" passes
     * at length 3, while "app" and "a..b" fail.
     */
    internal fun validPackageName(value: String): Boolean =
        value.length in 3..255 && value.matches(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+"))

    fun launchableApps(
        packageManager: PackageManager,
        ownPackage: String,
    ): List<Pair<String, String>> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Lists apps with a launcher activity, excluding this app and invalid names. distinctBy
        // collapses apps that have several launcher activities, and the result is sorted
        // case-insensitively by label.
        return packageManager.queryIntentActivities(intent, 0)
            .mapNotNull { resolved ->
                val info = resolved.activityInfo?.applicationInfo ?: return@mapNotNull null
                val packageName = info.packageName ?: return@mapNotNull null
                if (packageName == ownPackage || !validPackageName(packageName)) return@mapNotNull null
                packageName to packageManager.getApplicationLabel(info).toString()
            }
            .distinctBy { it.first }
            .sortedBy { (_, label) -> label.lowercase() }
    }

    /**
     * getApplicationInfo throws for a package that is not installed; runCatching turns that into a
     * failure, so such entries are filtered out.
     */
    fun installedPackages(
        packageManager: PackageManager,
        selected: Set<String>,
    ): List<String> =
        selected.filter { packageName ->
            validPackageName(packageName) &&
                runCatching { packageManager.getApplicationInfo(packageName, 0) }.isSuccess
        }

    internal fun shouldBypass(
        packageName: String,
        global: Boolean,
        selected: Set<String> = defaultPackages.toSet(),
    ): Boolean =
        !global && packageName in selected
}
