/*
 * Stand-in for the preference-link SDK, a separate SDK that cannot be had here: only what this project calls.
 */
package com.selmemex.plsdkandroid.model

/** Asks the preference-link service for the data of one subject. */
class PLGetSubjectDataRequest(
    val apiKey: String,
    val identifyingField: String,
    val identifyingValue: String,
    val timestamp: Long?,
)

/** Saves a subject's [data]; the subject is the one whose identifying value [data] holds under [identifyingField]. */
class PLSaveSubjectDataRequest(
    val data: Map<String, Any?>,
    val apiKey: String,
    val identifyingField: String,
    val timestamp: Long?,
)
