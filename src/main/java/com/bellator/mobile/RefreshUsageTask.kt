/*
 * Fetches /usage through the activity's api and returns that JSON object directly.
 */
package com.bellator.mobile

import org.json.JSONObject

internal class RefreshUsageTask(private val activity: MainActivity) {
    fun execute(): JSONObject = activity.api.request("/usage")
}
