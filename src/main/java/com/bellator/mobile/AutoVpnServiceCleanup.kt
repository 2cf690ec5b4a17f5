package com.bellator.mobile

/**
 * Start-time entry point; it only delegates to cleanup.
 */
private suspend fun AutoVpnService.cleanupOnStart() {
    cleanup()
}
