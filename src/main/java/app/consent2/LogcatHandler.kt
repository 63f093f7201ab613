package app.consent2

import android.util.Log
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Logging handler implementation that sends log records to the standard logcat logging framework.
 */
class LogcatHandler : Handler() {

    /**
     * Converts a logging library level to the equivalent logcat priority.
     * Levels other than SEVERE, WARNING and INFO map to debug.
     *
     * @param level The level.
     * @return The priority.
     */
    private fun levelToPriority(level: Level): Int {
        // Levels are matched by numeric value, so CONFIG, FINE, FINER, FINEST and any custom level
        // with another value all log at DEBUG priority.
        val levelValue = level.intValue()
        return if (levelValue == Level.SEVERE.intValue()) {
            Log.ERROR
        } else if (levelValue == Level.WARNING.intValue()) {
            Log.WARN
        } else if (levelValue == Level.INFO.intValue()) {
            Log.INFO
        } else {
            Log.DEBUG
        }
    }

    /**
     * Formats a log record's message for logging.
     *
     * @param record The log record.
     * @return The formatted message.
     */
    private fun formatMessage(record: LogRecord?) : String {
        // Only FINE gets a "[Debug]" prefix. FINER, FINEST and CONFIG messages pass through
        // unprefixed, and a null record yields an empty string.
        return when (record?.level?.intValue()) {
            Level.SEVERE.intValue() -> "[Error] " + record?.message
            Level.WARNING.intValue() -> "[Warning] " + record?.message
            Level.INFO.intValue() -> "[Info] " + record?.message
            Level.FINE.intValue() -> "[Debug] " + record?.message
            else -> record?.message ?: ""
        }
    }

    /**
     * Publish a [LogRecord] to the logcat.
     *
     * @param record description of the log event. A null record is
     * silently ignored and is not published
     */
    override fun publish(record: LogRecord?) {
        // This also drops null records and okhttp3 records, so the record and its logger name are
        // non-null below.
        if (!isLoggable(record)) {
            return
        }

        val name = record?.loggerName
        // A record without a level is treated as FINE, which maps to DEBUG priority.
        val priority = levelToPriority(record?.level ?: Level.FINE)

        var message = formatMessage(record)

        val thrown = record?.thrown
        if (thrown != null) {
            // The stack trace goes into the same message, so logcat receives one entry per record.
            message += ": " + Log.getStackTraceString(thrown)
        }

        try {
            // A RuntimeException from logcat is reported under this class's name instead of
            // reaching the code that logged.
            Log.println(priority, name, message)
        } catch (runtime: RuntimeException) {
            Log.e(LogcatHandler::class.java.simpleName, "Error logging message", runtime)
        }
    }

    /**
     * Determine if logging occurs by this handler.
     *
     * @param record The record to attempt to be logged by this handler.
     * @return whether or not the specified [LogRecord] will be logged
     * by this handler.
     */
    override fun isLoggable(record: LogRecord?): Boolean {
        // The base check applies the handler's level and filter and rejects null records.
        if (!super.isLoggable(record)) {
            return false
        }
        val name = record?.loggerName
        // Records from okhttp3 loggers are never forwarded. Requiring a name also guarantees a
        // non-null logcat tag in publish.
        if (name == null || name.startsWith("okhttp3")) {
            return false
        }

        return true
    }

    /**
     * Does nothing.
     */
    override fun flush() { }

    /**
     * Does nothing.
     */
    override fun close() { }

    companion object {

        /**
         * Installs a handler that outputs all logs through the root logger into the Android
         * logcat.
         */
        fun install
        () {
           // The root logger is the one named "". Removing its existing handlers means each record
           // is written by this handler alone, not once per previously installed handler.
           val rootLogger = LogManager.getLogManager().getLogger("")
             val handlers = rootLogger.handlers
             // Remove any existing handlers
                for (handler in handlers) {
                    rootLogger.removeHandler(handler)
                }

                // Add the logcat handler
                rootLogger.addHandler(LogcatHandler())

                // Set the log level to capture all logs
               rootLogger.level = Level.FINE
           }


        /**
         * Updates the level for the root logger.  When debug logging is enabled the log level is set to FINE;
         * otherwise it is set the WARNING.
         *
         * @param enableDebugLogging <code>true</code> if debug logging should be enabled.
         */
        fun setDebugLogging(enableDebugLogging: Boolean) {
            // Updates the level of the root logger which should affect all subloggers as well.  A parent of a logger
            // is the root logger if it has no explicit parents set.
            val rootLogger = Logger.getLogger("")
            // Loggers without their own level inherit this one, so WARNING hides FINE and INFO
            // records everywhere.
            rootLogger.level = if (enableDebugLogging) Level.FINE else Level.WARNING
        }

        /** The same switch as [setDebugLogging]. */
        fun setEnabled(enabled: Boolean) = setDebugLogging(enabled)

        /** Whether debug logging is on; setting it is [setDebugLogging]. */
        var isDebugLoggingActive: Boolean
            get() = Logger.getLogger("").level == Level.FINE
            set(value) = setDebugLogging(value)

        /** Removes the handlers that [install] added, so nothing reaches the logcat until the next install. */
        fun clear() {
            val rootLogger = LogManager.getLogManager().getLogger("")
            rootLogger.handlers.filterIsInstance<LogcatHandler>().forEach { rootLogger.removeHandler(it) }
        }
    }
}
