/*
 * Releases the service's tunnel resources by delegating to its cleanup routine.
 */
package com.bellator.mobile

suspend fun cleanupTunnel(service: AutoVpnService) {
    service.cleanup()
}
