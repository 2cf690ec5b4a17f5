/*
 * Turns connection failures into short, stable codes for a user-facing error message. reason maps
 * a Throwable to a tag, and probeResult classifies an exit-check HTTP reply. failure then combines
 * a Stage code, a reason tag, the mode, elapsed seconds and the first probe result into multi-line
 * text that carries no configuration details.
 */
package com.bellator.mobile

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

internal object ConnectionDiagnostic {
    private const val VERSION = BuildConfig.VERSION_NAME

    /** 稳定失败编号：帮助日志反馈能先定位阶段，同时不泄露配置、凭据或网络址。 */
    enum class Stage(
        val code: String,
        val label: String,
    ) {
        CORE("E10", "启动连接内核"),
        PERMISSION("E20", "建立系统隧道"),
        TUN("E30", "启动隧道接口"),
        CONFIG("E40", "加载连接配置"),
        PROBE("E50", "验证 VPN 出口"),
        NETWORK("E60", "监听网络变化"),
    }

    /**
     * Order matters: UnknownHostException, SocketTimeoutException, SSLException and
     * ConnectException are all IOException subclasses, so they must be tested before the IO branch
     * or they would all collapse into "IO".
     */
    fun reason(error: Throwable): String = when (error) {
        is ProbeFailure -> error.label
        is UnknownHostException -> "DNS"
        is SocketTimeoutException -> "TIMEOUT"
        is SSLException -> "TLS"
        is ConnectException -> "CONNECT"
        is SecurityException -> "PERMISSION"
        is LinkageError -> "NATIVE"
        is IOException -> "IO"
        else -> "ERROR"
    }

    fun probeResult(
        status: Int,
        body: String?,
        expected: String?,
    ): String {
        // Checked before the status, so a null or blank expected exit yields NO_PROFILE even for a
        // failed HTTP reply.
        if (expected.isNullOrBlank()) return "NO_PROFILE"
        if (status !in 200..299) return "HTTP_$status"
        // Only the first line starting with "ip=" counts; with expected "X", a body "ip=X" gives
        // OK, "ip=Y" gives EXIT_MISMATCH, a body without such a line or a null body gives NO_IP,
        // and status 503 gives HTTP_503.
        val actualExit = body
            ?.lineSequence()
            ?.firstOrNull { it.startsWith("ip=") }
            ?.removePrefix("ip=")
        return when {
            actualExit == expected -> "OK"
            actualExit == null -> "NO_IP"
            else -> "EXIT_MISMATCH"
        }
    }

    fun failure(
        stage: Stage,
        reason: String,
        global: Boolean,
        seconds: Long,
        firstProbe: String,
    ): String =
        buildString {
            append("连接未成功")
            append(" · ")
            append(stage.label)
            append("\n")
            // The second line reads like "0.3.0-rc33 · E50-TIMEOUT · 自动 · 12秒".
            append(VERSION)
            append(" · ")
            append(stage.code)
            append("-")
            append(reason)
            append(" · ")
            // global true is labelled 兼容, false 自动.
            append(if (global) "兼容" else "自动")
            append(" · ")
            // A negative duration prints as 0秒.
            append(seconds.coerceAtLeast(0))
            append("秒")
            append("\n首次校验：")
            append(firstProbe)
            append("\n请截图反馈此错误编号，无需提供配置或密码。")
        }
}
