/*
 * Codes 200 to 299 count as healthy; initial global fallback holds only when global and overseas
 * are both false.
 */
package com.bellator.mobile

internal object RecoveryPolicy {
    fun healthyHttp(code: Int): Boolean = code in 200..299
    fun initialGlobalFallback(global: Boolean, overseas: Boolean): Boolean =
        !global && !overseas
}
