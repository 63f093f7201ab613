package com.sollalia

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.sollalia.device.SOLLALIADeviceManager

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Once the fetch is over (fetched or not), the active values are published to the modules.
        val config = Firebase.remoteConfig
        config.fetchAndActivate().addOnCompleteListener(this) {
            remoteConfig = config
            SOLLALIADeviceManager.setRemoteConfigFetched(true)
        }
    }

    companion object {
        /**
         * Null until the first remote config fetch is over.
         */
        var remoteConfig: FirebaseRemoteConfig? = null
            private set
    }
}
