// Stand-in for the native proxy core's bridge (com.github.kr328.clash.core.bridge), which no
// registry serves: it checks and holds the profile and counts what passes the tunnel descriptor;
// it forwards nothing.
package com.github.kr328.clash.core.bridge

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

object Bridge {
    private var tun: ParcelFileDescriptor? = null
    private var reader: Thread? = null
    private val upload = Counter()
    private val download = Counter()

    /** Loads `config.yaml` from [path]; [completable] fails when it is missing or not a profile. */
    @JvmStatic
    fun nativeLoad(completable: CompletableDeferred<Unit>, path: String) {
        runCatching {
            val file = File(path, "config.yaml")
            if (!file.isFile) throw FileNotFoundException(file.path)
            val profile = JSONObject(file.readText())
            require(profile.getJSONArray("proxies").length() > 0 && profile.has("rules")) { "Not a profile" }
        }.onSuccess { completable.complete(Unit) }.onFailure { completable.completeExceptionally(it) }
    }

    /** Takes the tunnel's descriptor and counts the packets read from it as upload. */
    @JvmStatic
    @Synchronized
    fun nativeStartTun(descriptor: ParcelFileDescriptor) {
        nativeStopTun()
        tun = descriptor
        upload.reset()
        download.reset()
        reader = Thread {
            val input = FileInputStream(descriptor.fileDescriptor)
            val packet = ByteArray(65_536)
            while (!Thread.currentThread().isInterrupted) {
                val read = runCatching { input.read(packet) }.getOrDefault(-2)
                if (read == -2) break
                if (read > 0) upload.add(read.toLong()) else runCatching { Thread.sleep(50) }.onFailure { break }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Releases the descriptor that [nativeStartTun] took. */
    @JvmStatic
    @Synchronized
    fun nativeStopTun() {
        reader?.interrupt()
        reader = null
        runCatching { tun?.close() }
        tun = null
    }

    /** Bytes per second over the last second, packed as the totals are. */
    @JvmStatic
    fun nativeQueryTrafficNow(): Long = held().let { pack(upload.rate(), download.rate()) }

    @JvmStatic
    fun nativeQueryTrafficTotal(): Long = held().let { pack(upload.total, download.total) }

    private fun held() = checkNotNull(tun) { "No tunnel" }

    /** Upload in the upper half, download in the lower, each as `type << 30 | value`. */
    private fun pack(up: Long, down: Long): Long = (encode(up) shl 32) or encode(down)

    private fun encode(bytes: Long): Long {
        if (bytes < (1L shl 30)) return bytes
        var type = 1
        var unit = 1024L
        while (bytes * 100 / unit >= (1L shl 30) && type < 3) { type++; unit *= 1024 }
        return (type.toLong() shl 30) or (bytes * 100 / unit).coerceAtMost((1L shl 30) - 1)
    }

    private class Counter {
        @Volatile var total = 0L
        private var windowStart = System.currentTimeMillis()
        private var windowBytes = 0L
        private var lastRate = 0L

        @Synchronized fun reset() { total = 0; windowBytes = 0; lastRate = 0; windowStart = System.currentTimeMillis() }

        @Synchronized fun add(bytes: Long) { roll(); total += bytes; windowBytes += bytes }

        @Synchronized fun rate(): Long { roll(); return lastRate }

        private fun roll() {
            val elapsed = System.currentTimeMillis() - windowStart
            if (elapsed < 1_000) return
            lastRate = if (elapsed < 2_000) windowBytes * 1_000 / elapsed else 0
            windowStart += elapsed
            windowBytes = 0
        }
    }
}
