package sdk

/** The CMP id and version a consent choice is made with. */
data class SdkInfo(val sdkId: Int?, val sdkVersion: Int?)
