/*
 * Stand-in for the preference-link SDK, a separate SDK that cannot be had here: only what this project calls.
 */
package com.selmemex.plsdkandroid.model

import com.google.gson.annotations.SerializedName

/** A subject's data as the preference-link service keeps it: attribute name to value, and when it was saved. */
class PLSubjectData(
    @SerializedName("data") var dataMap: MutableMap<String, Any?>? = null,
    val metaData: PLMetaData? = null,
) {
    val data: Map<String, Any?> get() = dataMap ?: emptyMap()
}

/** [timestamp]: when the subject's data was last changed, in milliseconds since the epoch. */
class PLMetaData(val timestamp: Long? = null)
