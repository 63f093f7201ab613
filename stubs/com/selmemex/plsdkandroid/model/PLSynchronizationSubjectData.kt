/*
 * Stand-in for the preference-link SDK, a separate SDK that cannot be had here: only what this project calls.
 */
package com.selmemex.plsdkandroid.model

/** The local side of a sync: the subject's local [data] and the time ([timestamp], ms) that data is from. */
class PLSynchronizationSubjectData(
    val apiKey: String,
    val identifyingField: String?,
    val identifyingValue: String?,
    val timestamp: Long?,
    val data: Map<String, Any?>,
)
