/*
 * Checks ExternalLogWriter against the real file it writes under the app's external files
 * directory. Writes may finish off the test thread, so waitForLog polls the file for a marker for
 * up to five seconds before the test reads it; the rotation test forces a synchronous write
 * instead. None of these tests launch an activity, so only the application instance is used.
 */
package com.quaroren.crm

import com.quaroren.crm.logging.ExternalLogWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ExternalLogWriterTest : AppTest() {
    private val logFile: File get() = File(app.getExternalFilesDir(null), "crash_logs/native_crash.log")

    private fun waitForLog(text: String) {
        val deadline = System.currentTimeMillis() + 5000
        // Returns quietly at the deadline; the assertions that follow then report what is missing.
        while (!logFile.readText().contains(text) && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun entriesLandInTheLogInOrderOnlyOnceWritingIsOn() {
        assertEquals(logFile.absolutePath, ExternalLogWriter.getLogFilePath(app))
        ExternalLogWriter.info(app, "Test", "while off")
        ExternalLogWriter.setLogWritingEnabledValue(true)
        ExternalLogWriter.info(app, "Test", "first entry")
        ExternalLogWriter.error(app, "Test", "second entry", IllegalStateException("broken state"))
        waitForLog("broken state")
        val text = logFile.readText()
        assertFalse(text.contains("while off"))
        // The INFO prefix must come before the first message, and the ERROR entry after it, which
        // proves the entries keep their order.
        assertTrue(text.indexOf("[INFO][Test] ") in 0 until text.indexOf("first entry"))
        assertTrue(text.indexOf("first entry") < text.indexOf("[ERROR][Test] "))
        assertTrue(text.contains("java.lang.IllegalStateException: broken state"))
    }

    @Test
    fun uncaughtExceptionIsWrittenBeforeThePreviousHandlerRuns() {
        var logAtPreviousHandler = ""
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> logAtPreviousHandler = logFile.readText() }
        // Cleared so installing runs again and wraps the handler set just above as the previous
        // one.
        setStatic(ExternalLogWriter::class.java, "installed", false)
        ExternalLogWriter.installGlobalExceptionHandler(app)
        ExternalLogWriter.setLogWritingEnabledValue(true)
        // The previous handler copies the log at the moment it runs, so the assertion proves the
        // crash was written before it.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("crashed"))
        assertTrue(logAtPreviousHandler.contains("java.lang.RuntimeException: crashed"))
    }

    @Test
    fun aLogPastTwoMebibytesIsRotatedAside() {
        ExternalLogWriter.setLogWritingEnabledValue(true)
        logFile.parentFile!!.mkdirs()
        logFile.writeText("x".repeat(2 * 1024 * 1024))
        // A file of exactly 2097152 bytes triggers rotation: the old content moves unchanged to
        // native_crash_ plus digits .log, and the new entry starts a small new file.
        ExternalLogWriter.error(app, "Test", "after rotation", forceSyncWrite = true)
        assertTrue(logFile.length() < 1024)
        assertTrue(logFile.readText().contains("after rotation"))
        val rotated = logFile.parentFile!!.listFiles()!!.filter { it.name.matches(Regex("native_crash_\\d+\\.log")) }
        assertEquals(listOf(2L * 1024 * 1024), rotated.map { it.length() })
    }
}
