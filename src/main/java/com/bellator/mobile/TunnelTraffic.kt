/*
 * Unpacks two encoded values from one Long and turns rates and totals into display text. decode
 * splits the Long and scale converts each half to bytes. label formats a view's rate with
 * formatRate and its total with formatBytes, reading the total's per-second fields as byte counts.
 */
package com.bellator.mobile

import java.util.Locale

internal data class TunnelRate(
    val uploadBytesPerSecond: Long,
    val downloadBytesPerSecond: Long
)

/**
 * Decodes packed traffic samples.
 *
 * The upper and lower 32 bits each hold a value encoded as `type << 30 | value`:
 * - 00: bytes, 01: KiB, 10: MiB, 11: GiB
 * Non-byte units are stored in hundredths.
 */
internal object TunnelTraffic {
    /**
     * The upper 32 bits hold upload and the lower 32 bits hold download.
     */
    fun decode(packed: Long): TunnelRate =
        TunnelRate(
            uploadBytesPerSecond = scale(packed ushr 32),
            downloadBytesPerSecond = scale(packed and 0xffff_ffffL)
        )

    fun label(view: TunnelTrafficView): String =
        "近 3 秒平均速率\n" +
            "↓ ${formatRate(view.rate.downloadBytesPerSecond)}" +
            "   ↑ ${formatRate(view.rate.uploadBytesPerSecond)}\n" +
            "本次 VPN 流量  ↓ ${formatBytes(view.total.downloadBytesPerSecond)}" +
            "   ↑ ${formatBytes(view.total.uploadBytesPerSecond)}\n" +
            "空闲或国内直连时速率为 0"

    /**
     * Converts to bits and steps by powers of 1000: 1536 B/s is 12288 bits, shown as "12 Kbps".
     * Zero or negative input shows "0 Kbps".
     */
    internal fun formatRate(bytesPerSecond: Long): String {
        val bits = bytesPerSecond.coerceAtLeast(0L).toDouble() * 8.0
        return when {
            bits >= 1_000_000_000.0 -> "%.2f Gbps".format(Locale.ROOT, bits / 1_000_000_000.0)
            bits >= 1_000_000.0 -> "%.2f Mbps".format(Locale.ROOT, bits / 1_000_000.0)
            bits >= 1_000.0 -> "%.0f Kbps".format(Locale.ROOT, bits / 1_000.0)
            bits > 0.0 -> "%.0f bps".format(Locale.ROOT, bits)
            else -> "0 Kbps"
        }
    }

    /**
     * 1536 bytes gives 1.536, shown as "1.5 KB". Negative counts fall through to "0 B".
     */
    internal fun formatBytes(bytes: Long): String = when {
        bytes >= 1_000_000_000L -> "%.2f GB".format(Locale.ROOT, bytes.toDouble() / 1_000_000_000.0)
        bytes >= 1_000_000L -> "%.2f MB".format(Locale.ROOT, bytes.toDouble() / 1_000_000.0)
        bytes >= 1_000L -> "%.1f KB".format(Locale.ROOT, bytes.toDouble() / 1_000.0)
        else -> "${bytes.coerceAtLeast(0L)} B"
    }

    private fun scale(encoded: Long): Long {
        val type = (encoded ushr 30) and 0b11
        val value = encoded and 0x3fff_ffff
        val bytes =
            when (type) {
                1L -> value * 1024L
                2L -> value * 1024L * 1024L
                3L -> value * 1024L * 1024L * 1024L
                else -> value
            }
        // Non-byte units are stored in hundredths, so adding 50 before dividing rounds half up.
        // For example, type 1 with value 150 gives 153600, then 1536 bytes.
        return if (type == 0L) bytes else (bytes + 50L) / 100L
    }
}
