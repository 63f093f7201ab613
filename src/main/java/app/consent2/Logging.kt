/*
 * Logs text at WARNING, FINE, SEVERE or INFO through a java.util.logging Logger named after the
 * receiver's simple class name, with null text logged as an empty string; the two-argument forms
 * pass their first argument on as that receiver.
 */
package app.consent2

import java.util.logging.Level
import java.util.logging.Logger

/**
 * Logger.getLogger returns the same logger for the same name, so all instances of one class share
 * it.
 */
private val Any.logger
        get() = Logger.getLogger(this::class.java.simpleName)

fun Any.logWarning(text: String?) = logger.log(Level.WARNING, text ?: "")

fun Any.logDebug(text: String?) = logger.log(Level.FINE, text ?: "")

fun Any.logError(text: String?) = logger.log(Level.SEVERE, text ?: "")

fun Any.logInfo(text: String?) = logger.log(Level.INFO, text ?: "")

/*
 * The same functions with the logging object passed first, the form most callers use.
 */
@JvmName("logWarningFor")
fun logWarning(tag: Any, text: String?) = tag.logWarning(text)

/**
 * Without JvmName this and the extension both compile to static logDebug(Object, String), a JVM
 * signature clash.
 */
@JvmName("logDebugFor")
fun logDebug(tag: Any, text: String?) = tag.logDebug(text)

@JvmName("logErrorFor")
fun logError(tag: Any, text: String?) = tag.logError(text)

@JvmName("logInfoFor")
fun logInfo(tag: Any, text: String?) = tag.logInfo(text)
