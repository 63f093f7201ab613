/*
 * Stand-in for the preference-link SDK, a separate SDK that cannot be had here: only what this project calls.
 */
package com.selmemex.plsdkandroid.model

/**
 * What the SDK asks to keep in step with the preference-link service: the subject named by the identifying field
 * [value] and its [identifyingValue], with [initialData] (the publisher's additional data) sent along.
 */
class PMSyncDataRequest(
    val apiKey: String,
    val value: String,
    val identifyingValue: Any,
    val initialData: Map<String, Any?>?,
) {
    val identifyingField: String get() = value
}
