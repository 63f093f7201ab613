/*
 * Holds the Leanplum app id, client key, API version and user id, which Gson serializes under the
 * annotated names.
 */
package leanplum

import com.google.gson.annotations.SerializedName

data class LeanplumInfo(
    @SerializedName("appId")
    private val appID: String,
    @SerializedName("clientKey")
    private val clientKey: String,
    @SerializedName("apiVersion")
    private val apiVersion: String = "1.0.6",
    @SerializedName("userId")
    private val userId: String,
)
