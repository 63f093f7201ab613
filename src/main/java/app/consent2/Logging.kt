package app.consent2

import java.util.logging.Level
import java.util.logging.Logger

/**
 * The simple class name is the logger name and therefore the logcat tag.
 */
private val Any.logger
        get() = Logger.getLogger(this::class.java.simpleName)

/**
 * A null text is logged as an empty message.
 */
fun Any.logWarning(text: String?) = logger.log(Level.WARNING, text ?: "")

fun Any.logDebug(text: String?) = logger.log(Level.FINE, text ?: "")

fun Any.logError(text: String?) = logger.log(Level.SEVERE, text ?: "")

fun Any.logInfo(text: String?) = logger.log(Level.INFO, text ?: "")
