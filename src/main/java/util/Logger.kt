package util

import app.consent2.logError
import app.consent2.logInfo

/** The SDK's logging (app.consent2) with the tag object as first argument. */
object Logger {
    fun error(tag: Any, text: String) = tag.logError(text)

    fun info(tag: Any, text: String) = tag.logInfo(text)
}
