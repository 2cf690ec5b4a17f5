/*
 * Suspending extension on AutoVpnService that simply delegates to its cleanup().
 */
package com.bellator.mobile

internal suspend fun AutoVpnService.cleanupOnStart() {
    cleanup()
}
