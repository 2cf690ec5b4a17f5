/*
 * Keeps a bounded event log held only in memory. record stamps each event with UTC time and evicts
 * the oldest entry once past capacity. report joins the lines under a header, or returns a
 * placeholder when the log is empty.
 */
package com.bellator.mobile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** What the service saw on the ChatGPT path: kept in memory only, newest last. */
class AppTrace(private val capacity: Int = 200) {
    private val entries = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, and here it is used only inside the synchronized
     * record.
     */
    private val time = SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Synchronized
    fun record(event: String) {
        entries.addLast("${time.format(Date())} $event")
        while (entries.size > capacity) entries.removeFirst()
    }

    @Synchronized
    fun report(): String =
        if (entries.isEmpty()) "暂无记录。记录仅保存在本机内存中，连接后再查看。"
        else (listOf("UTC 时间，最新在最后；仅保存在本机内存中。") + entries).joinToString("\n")
}
