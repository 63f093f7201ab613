package app.consent

import android.os.Looper
import backend.BackendServer
import backend.startBackend
import callbacks.ConsentCallback
import com.selmemex.mobilesdk.LRPrivacyManager
import com.selmemex.mobilesdk.LRPrivacyManagerConfig
import com.selmemex.mobilesdk.model.tcfcommands.EventStatusListenerCommandHandler
import errors.ConsentResult
import events.ConsentEvent
import events.EventCallback
import java.lang.reflect.Modifier
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the SDK as a host app does, against the backend stand-in, and records what it reports. */
internal class Sdk(appId: String = "demo-app", country: String = "DE", config: LRPrivacyManagerConfig = LRPrivacyManagerConfig(appId)) {
    val server: BackendServer = startBackend(country)
    val events = mutableListOf<ConsentEvent>()
    val errors = mutableListOf<String>()
    var ready: Boolean? = null
    var failure: ConsentResult? = null

    init {
        reset()
        LRPrivacyManager.setLRPrivacyManagerCallback(object : EventCallback {
            override fun onEvent(event: ConsentEvent) {
                events += event
            }

            override fun onError(error: ConsentResult) {
                errors += error.message
            }
        })
        LRPrivacyManager.configure(config)
    }

    /** Initializes the SDK and waits until it tells how that went. */
    fun start(): Sdk = apply {
        LRPrivacyManager.initialize(RuntimeEnvironment.getApplication(), object : ConsentCallback {
            override fun onComplete(success: Boolean, error: ConsentResult?) {
                failure = error
                ready = success
            }
        })
        await { ready != null }
    }

    /** A callback that records its one result. */
    class Result : ConsentCallback {
        var success: Boolean? = null
        var error: ConsentResult? = null

        override fun onComplete(success: Boolean, error: ConsentResult?) {
            this.error = error
            this.success = success
        }
    }

    fun stop() = server.stop()

    companion object {
        /** Runs the main looper (moving its clock on) until [condition] holds. */
        fun await(seconds: Long = 20, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (!condition()) {
                assertTrue("timed out", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(5)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Lets the work already started finish. */
        fun settle() = repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }

        /** Forgets the SDK's state, as a new process would, and stops its delayed daily-active-users job. */
        fun reset() {
            PrivacyManagerHelper.getActiveJob()?.cancel()
            for (field in PrivacyManagerHelper::class.java.declaredFields) {
                if (Modifier.isFinal(field.modifiers) || !Modifier.isStatic(field.modifiers)) continue
                field.isAccessible = true
                field.set(null, if (field.type == Boolean::class.javaPrimitiveType) false else null)
            }
            EventStatusListenerCommandHandler::class.java.getDeclaredField("listeners").apply { isAccessible = true }
                .let { (it.get(null) as MutableList<*>).clear() }
        }
    }
}
