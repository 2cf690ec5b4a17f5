/*
 * Converts a millisecond duration to HH:MM:SS text and computes a duration from a start and a
 * current reading, clamping bad input to zero.
 */
package com.bellator.mobile

internal object ConnectionDuration {
    fun format(elapsedMs: Long): String {
        // Example: 3_725_000 ms gives 01:02:05; hours never wrap, so 100 hours prints as 100.
        val elapsed = elapsedMs.coerceAtLeast(0)
        val hours = elapsed / 3_600_000
        val minutes = (elapsed % 3_600_000) / 60_000
        val seconds = (elapsed % 60_000) / 1_000
        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    fun elapsed(
        startedAtElapsedMs: Long,
        nowElapsedMs: Long,
    ): Long =
        if (startedAtElapsedMs > 0 && nowElapsedMs >= startedAtElapsedMs) {
            nowElapsedMs - startedAtElapsedMs
        } else {
            0
        }
}
