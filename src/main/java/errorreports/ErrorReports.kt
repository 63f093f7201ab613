package errorreports

import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.internal.Utility
import com.facebook.internal.instrument.InstrumentUtility
import com.facebook.internal.instrument.errorreport.ErrorReportData
import java.io.File
import java.io.FilenameFilter
import org.json.JSONArray
import org.json.JSONException

/**
 * The object only collects and uploads reports. Each ErrorReportData handles saving,
 * validating, ordering and clearing itself.
 */
object ErrorReports {
    @JvmStatic
    fun sendIfAutoLogEnabled() {
        // Reports are uploaded only while automatic app event logging is enabled; otherwise they
        // stay on disk.
        if (FacebookSdk.getAutoLogAppEventsEnabled()) {
            sendReports()
        }
    }

    private class ErrorLogFilter : FilenameFilter {
        override fun accept(dir: File, name: String): Boolean {
            // Matches names like "error_log_42.json". At least one digit is required, so
            // "error_log_.json" is not listed.
            val pattern = String.format("^%s[0-9]+.json$", InstrumentUtility.ERROR_REPORT_PREFIX)
            val patternMatcher = Regex(pattern)
            return patternMatcher.matches(name)
        }
    }

    private class ReportComparator : Comparator<ErrorReportData> {
        override fun compare(lhs: ErrorReportData, rhs: ErrorReportData): Int {
            return lhs.compareTo(rhs)
        }
    }

    @JvmStatic
    fun getReportFiles(): Array<File> {
        // With no report directory, this returns an empty array, so nothing is sent.
        val reportDirectory = InstrumentUtility.getInstrumentReportDir() ?: return arrayOf()
        val filter = ErrorLogFilter()
        return reportDirectory.listFiles(filter)
    }

    @JvmStatic
    fun saveReport(report: String) {
        try {
            // A report that fails to save is dropped silently, and the caller never learns of it.
            ErrorReportData(report).save()
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun sendReports() {
        if (Utility.isDataProcessingRestricted) {
            return
        }

        val files = getReportFiles()
        val reports: MutableList<ErrorReportData> = ArrayList()
        for (file in files) {
            val report = ErrorReportData(file)
            // Invalid files are left out of the upload and are never cleared here.
            if (report.isValid) {
                reports.add(report)
            }
        }
        // The sort runs before the 1000 cap, so ErrorReportData's own ordering decides which reports
        // are sent.
        reports.sortWith(ReportComparator())

        // at most 1000 reports are sent in one request
        val jsonArray = JSONArray()
        var i = 0
        while (i < reports.size
            && i < 1000
        ) {
            jsonArray.put(reports[i])
            i++
        }

        InstrumentUtility.sendReports(
            "error_reports",
            jsonArray,
            object : GraphRequest.Callback {
                override fun onCompleted(response: GraphResponse) {
                    try {
                        // The sent reports are cleared only when response.error is null and the body
                        // has "success" set to true. Otherwise they remain on disk for a later call.
                        if (null != response.error) {
                            return
                        }

                        val jsonObject = response.jsonObject
                        if (jsonObject != null && jsonObject.getBoolean("success")) {
                            for (report in reports.take(jsonArray.length())) {
                                report.clear()
                            }
                        }
                    } catch (e: JSONException) {
                    }
                }
            },
        )
    }
}
