/*
 * Pairs an averaged rate with a cumulative total in the same shape.
 */
package com.bellator.mobile

internal data class TunnelTrafficView(
    val rate: TunnelRate,
    val total: TunnelRate
)
