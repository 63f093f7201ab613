/*
 * Stand-in for the preference-link SDK, a separate SDK that cannot be had here: only what this project calls.
 */
package com.selmemex.plsdkandroid.util

enum class PLError(val message: String) {
    NO_DATA("No subject data was received from the preference link service."),
    TIMESTAMP_NOT_FOUND("The local data has no timestamp."),
    IDENTIFYING_FIELD_NOT_FOUND("The identifying field or value is missing."),
    UNKNOWN_SYNC_STATUS_ERROR("The synchronization status is unknown."),
    BAD_REQUEST_ERROR("The preference link service refused the request."),
}
