/*
 * Mirrors log calls to logcat and, while writing is enabled, appends formatted lines to a
 * size-capped file under the app's external files directory. Normal entries are queued onto one
 * background looper thread, while synchronous writes run on the caller's thread. The lock on
 * writeEntry keeps the two paths from interleaving lines. installGlobalExceptionHandler sits in
 * front of any existing default handler, so a crash is written to disk before that handler runs.
 * Nothing reaches logcat or the file until the enabled flag is set to true.
 */
package com.quaroren.crm.logging

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ExternalLogWriter {
    private const val TAG = "ExternalLogWriter"
    private const val LOG_DIR_NAME = "crash_logs"
    private const val LOG_FILE_NAME = "native_crash.log"
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. The size is checked before each write, so the last entry
     * written can push the file slightly past this limit.
     */
    private const val MAX_LOG_FILE_SIZE = 2 * 1024 * 1024L

    @Volatile
    private var installed = false

    @Volatile
    var logWritingEnabled = false

    /**
     * SimpleDateFormat keeps mutable state, so it is only used inside the synchronized writeEntry.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    /**
     * The thread starts when the object is first accessed, so touching any member also starts it.
     */
    private val writeThread = HandlerThread("external-log-writer").apply { start() }
    private val writeHandler = Handler(writeThread.looper)

    @JvmStatic
    val isLogWritingEnabled: Boolean
        get() = logWritingEnabled

    @JvmStatic
    fun setLogWritingEnabledValue(enabled: Boolean) {
        logWritingEnabled = enabled
    }

    @JvmStatic
    @Synchronized
    fun installGlobalExceptionHandler(context: Context) {
        // The @Synchronized guard stops two concurrent calls from both installing a handler. Every
        // later call returns here.
        if (installed) return
        val appContext = context.applicationContext
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // The write is synchronous because the process may end right after the handler
                // returns, and a queued write would then be lost.
                error(appContext, "UncaughtException", "线程 ${t.name} 发生未捕获异常", e, forceSyncWrite = true)
            } catch (writeError: Throwable) {
                Log.e(TAG, "记录未捕获异常到文件失败", writeError)
            }
            // If no handler existed before, the exception is only recorded and nothing else runs.
            defaultHandler?.uncaughtException(t, e)
        }
        installed = true
        // This entry only appears if writing was already enabled when the handler was installed.
        info(appContext, TAG, "已安装全局未捕获异常处理器")
    }

    @JvmStatic
    fun info(context: Context?, tag: String, message: String) {
        append(context, "INFO", tag, message, null, forceSyncWrite = false)
    }

    @JvmStatic
    @JvmOverloads
    fun error(
        context: Context?,
        tag: String,
        message: String,
        throwable: Throwable? = null,
        forceSyncWrite: Boolean = false
    ) {
        append(context, "ERROR", tag, message, throwable, forceSyncWrite)
    }

    @JvmStatic
    fun getLogFilePath(context: Context?): String? {
        val ctx = context ?: return null
        val logFile = resolveLogFile(ctx) ?: return null
        return logFile.absolutePath
    }

    private fun append(
        context: Context?,
        level: String,
        tag: String,
        message: String,
        throwable: Throwable?,
        forceSyncWrite: Boolean
    ) {
        if (!logWritingEnabled) return
        if (throwable != null) {
            Log.e(tag, message, throwable)
        } else {
            Log.i(tag, message)
        }
        // A null context still produces logcat output but skips the file.
        val ctx = context ?: return
        // The pid and thread name are captured here, so a deferred write still records the
        // caller's thread rather than the writer thread.
        val entry = LogEntry(
            timestamp = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = message,
            pid = Process.myPid(),
            tid = Thread.currentThread().name,
            throwable = throwable
        )
        if (forceSyncWrite) {
            writeEntry(ctx, entry)
        } else {
            writeHandler.post { writeEntry(ctx, entry) }
        }
    }

    @Synchronized
    private fun writeEntry(context: Context, entry: LogEntry) {
        val logFile = resolveLogFile(context) ?: run {
            Log.e(TAG, "日志写盘失败：无法获取外部文件目录")
            return
        }
        val lines = buildString {
            append(formatter.format(Date(entry.timestamp))).append(' ')
            append('[').append(entry.level).append(']').append('[').append(entry.tag).append("] ")
            append("pid=").append(entry.pid).append(" tid=").append(entry.tid).append(' ')
            append(entry.message)
        }
        // For example, a file at 2,097,000 bytes passes this check and then grows past the limit.
        // The next write renames it aside, and FileWriter creates a fresh file.
        rotateIfNeeded(logFile)
        try {
            FileWriter(logFile, true).use { writer ->
                writer.append(lines).append('\n')
                if (entry.throwable != null) {
                    writer.append(Log.getStackTraceString(entry.throwable)).append('\n')
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "写入日志文件失败: ${logFile.absolutePath}", e)
        }
    }

    private fun resolveLogFile(context: Context): File? {
        // This is null when shared storage is unavailable, in which case the entry is dropped.
        val externalFilesDir = context.getExternalFilesDir(null) ?: return null
        val logDir = File(externalFilesDir, LOG_DIR_NAME)
        if (!logDir.exists() && !logDir.mkdirs()) {
            Log.e(TAG, "创建日志目录失败: ${logDir.absolutePath}")
            return null
        }
        val logFile = File(logDir, LOG_FILE_NAME)
        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: Throwable) {
                Log.e(TAG, "创建日志文件失败: ${logFile.absolutePath}", e)
                return null
            }
        }
        return logFile
    }

    // Renames the current log aside once it reaches the size limit; a failed rename keeps appending.
    private fun rotateIfNeeded(logFile: File) {
        if (!logFile.exists()) return
        if (logFile.length() < MAX_LOG_FILE_SIZE) return
        val parent = logFile.parentFile ?: return
        val rotatedFile = File(parent, "native_crash_${System.currentTimeMillis()}.log")
        if (!logFile.renameTo(rotatedFile)) {
            Log.w(TAG, "日志轮转失败，继续追加当前文件")
        }
    }

    private data class LogEntry(
        val timestamp: Long,
        val level: String,
        val tag: String,
        val message: String,
        val pid: Int,
        val tid: String,
        val throwable: Throwable?
    )
}
