package leanplum

import com.google.gson.annotations.SerializedName as c_2

data class LeanplumInfo(
    @c_2("appId")
    private val appID: String,
    @c_2("clientKey")
    private val clientKey: String,
    @c_2("apiVersion")
    private val apiVersion: String = "1.0.6",
    @c_2("userId")
    private val userId: String,
)
