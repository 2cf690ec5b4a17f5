package com.bellator.mobile

import java.net.URI

/**
 * Origins a login page may be loaded from: https on the default port,
 * without user info.
 */
internal object LoginPolicy {
    private val hosts = setOf(
        "portal.example",
        "www.portal.example",
        "callback.example",
    )

    fun allowed(url: String): Boolean = runCatching {
        val uri = URI(url)
        uri.scheme == "https" &&
            uri.host in hosts &&
            uri.port in listOf(-1, 443) &&
            uri.userInfo == null
    }.getOrDefault(false)

    /**
     * A callback must also pass allowed(), target /sso on callback.example and carry a fragment.
     */
    fun isCallback(url: String): Boolean = allowed(url) && runCatching {
        val uri = URI(url)
        uri.host == "callback.example" &&
            uri.path == "/sso" &&
            uri.rawFragment != null
    }.getOrDefault(false)
}
