package com.sollalia

import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.remoteconfig.remoteConfig
import com.sollalia.device.SOLLALIADeviceManager
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What Android does at app start (the libraries' init providers), then a React Native context on the app. */
fun startApp(): ReactApplicationContext {
    FirebaseApp.clearInstancesForTest()
    SOLLALIADeviceManager.setRemoteConfigFetched(false)
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    return ReactApplicationContext(RuntimeEnvironment.getApplication())
}

/** Starts MainActivity with these remote config defaults and waits until its fetch is over. */
fun startMainActivity(defaults: Map<String, Any>) {
    val defaultsSet = Firebase.remoteConfig.setDefaultsAsync(defaults)
    awaitMain { defaultsSet.isComplete }
    val published = Firebase.remoteConfig
    Robolectric.buildActivity(MainActivity::class.java).setup()
    awaitMain { MainActivity.remoteConfig === published }
}

/** Runs the main looper until the condition holds (background work of the libraries posts back to it). */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue("timed out", condition())
}

/** A promise as JavaScript would hold it: what it was resolved with, or the code it was rejected with. */
class RecordingPromise : Promise {
    val resolved = mutableListOf<Any?>()
    var rejected: String? = null

    override fun resolve(value: Any?) {
        resolved += value
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        rejected = code
    }
}
