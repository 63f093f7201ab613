package com.selmemex.mobilesdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.consent.PrivacyManagerHelper

/** Brings the SDK's data up to date, silently, whenever the app comes back to the foreground. */
class LRBackgroundObserver : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_START && PrivacyManagerHelper.isReady()) {
            PrivacyManagerHelper.updateDataSilently()
        }
    }
}
