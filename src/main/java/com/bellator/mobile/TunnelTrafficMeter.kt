/*
 * Averages recent decoded rate samples and pairs the average with the decoded total. update
 * accepts a sample at most every 900 ms. Calls in between return the cached average with a fresh
 * total, and reset makes the next call accept.
 */
package com.bellator.mobile

/**
 * Rate display updated at most about once per second and averaged over the
 * last [windowSize] accepted samples.
 */
internal class TunnelTrafficMeter(private val windowSize: Int = 3) {
    private val recent = ArrayDeque<TunnelRate>()
    private var lastAcceptedAt = Long.MIN_VALUE
    private var lastRate = TunnelRate(0L, 0L)

    fun reset() {
        recent.clear()
        lastAcceptedAt = Long.MIN_VALUE
        lastRate = TunnelRate(0L, 0L)
    }

    fun update(sample: CoreTrafficSample, elapsedMs: Long): TunnelTrafficView {
        // MIN_VALUE means no sample has been accepted yet. Checking it first avoids an overflowing
        // subtraction.
        if (lastAcceptedAt == Long.MIN_VALUE || elapsedMs - lastAcceptedAt >= 900L) {
            recent.addLast(TunnelTraffic.decode(sample.nowPacked))
            while (recent.size > windowSize) {
                recent.removeFirst()
            }
            lastAcceptedAt = elapsedMs
            lastRate = TunnelRate(
                uploadBytesPerSecond = recent.sumOf { it.uploadBytesPerSecond } / recent.size,
                downloadBytesPerSecond = recent.sumOf { it.downloadBytesPerSecond } / recent.size
            )
        }
        return TunnelTrafficView(lastRate, TunnelTraffic.decode(sample.totalPacked))
    }
}
