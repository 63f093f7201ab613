package com.selmemex.mobilesdk

import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.preflink.LRPreferenceLinkConfig

/**
 * What the host app configures the SDK with: its app id, the configuration to use when none can be fetched or
 * stored, and the preference-link settings.
 */
class LRPrivacyManagerConfig(
    val appId: String,
    val fallbackConfiguration: Configuration? = null,
    var plConfiguration: LRPreferenceLinkConfig? = null,
)
