/*
 * Writes one log line per call, opening the file and appending to it each time.
 */
package com.velvefen.shopmanager.utils

import com.velvefen.shopmanager.app.MyApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地日志：每条一行，前面带时间，追加到 files/log.txt；多个线程都会调用
 */
object AliLogSaveUtil {
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    /**
     * Also serialises use of the shared SimpleDateFormat, which is not thread-safe.
     */
    @Synchronized
    fun saveLog(text: String) {
        File(MyApplication.instance.filesDir, "log.txt").appendText("${format.format(Date())}\t$text\n")
    }
}
