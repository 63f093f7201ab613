package time

import java.util.Date

/** The current date; util.DateHelper and utils.TimeProvider are the same. */
object DateProvider {
    fun getCurrentDate(): Date = Date()
}
