package app.consent2

import android.util.Log
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogcatHandlerTest {

    @After
    fun restore() = LogcatHandler.setDebugLogging(true)

    private fun publish(level: Level, logger: String, text: String) =
        LogcatHandler().publish(LogRecord(level, text).apply { loggerName = logger })

    @Test
    fun levelsMapToPrioritiesAndPrefixes() {
        publish(Level.SEVERE, "Tag", "a")
        publish(Level.WARNING, "Tag", "b")
        publish(Level.INFO, "Tag", "c")
        publish(Level.FINE, "Tag", "d")
        publish(Level.FINER, "Tag", "e")
        val logs = ShadowLog.getLogsForTag("Tag")
        assertEquals(listOf(Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.DEBUG), logs.map { it.type })
        assertEquals(listOf("[Error] a", "[Warning] b", "[Info] c", "[Debug] d", "e"), logs.map { it.msg })
    }

    @Test
    fun okhttpRecordsAreDropped() {
        publish(Level.SEVERE, "okhttp3.OkHttpClient", "x")
        assertTrue(ShadowLog.getLogsForTag("okhttp3.OkHttpClient").isEmpty())
    }

    @Test
    fun debugLoggingSwitchesTheRootLevel() {
        LogcatHandler.install()
        LogcatHandler.setDebugLogging(false)
        "Quiet".logInfo("hidden")
        "Quiet".logWarning("shown")
        LogcatHandler.setDebugLogging(true)
        "Quiet".logDebug("now shown")
        assertEquals(listOf("[Warning] shown", "[Debug] now shown"), ShadowLog.getLogsForTag("String").map { it.msg })
        assertEquals(Level.FINE, Logger.getLogger("").level)
    }
}
