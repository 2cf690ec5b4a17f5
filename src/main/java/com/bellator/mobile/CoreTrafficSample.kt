/*
 * Data class holding two Long values, nowPacked and totalPacked, compared by value.
 */
package com.bellator.mobile

data class CoreTrafficSample(
    val nowPacked: Long,
    val totalPacked: Long,
)
