/*
 * Stand-in for the preference-link SDK, a separate SDK that cannot be had here: only what this project calls.
 */
package com.selmemex.plsdkandroid.util

/** The outcome of a sync: which side took the other's data, none, or a failure. */
enum class PLSynchronizationStatus {
    UPDATE_ON_SERVER,
    UPDATE_LOCALLY,
    NOTHING_CHANGED,
    FAILURE,
}
