package com.selmemex.mobilesdk.model.preflink

/** The user's identifying value for preference-link sync, and data sent along with it. */
class LRPreferenceLinkConfig(
    var identifyingValue: Any? = null,
    var additionalData: HashMap<String, Any>? = null,
)
