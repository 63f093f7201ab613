package com.selmemex.plsdkandroid.util

/** The outcome of a sync: which side took the other's data, none, or a failure. */
enum class PLSynchronizationStatus {
    UPDATE_ON_SERVER,
    UPDATE_LOCALLY,
    NOTHING_CHANGED,
    FAILURE,
}
