/*
 * Runs preference-link syncs against a local BackendServer: each test points the SDK at it,
 * initializes PlSdk, syncs, then checks the default preferences and the subject store. The side
 * with the later timestamp wins, and equal times change nothing.
 */
package privacy.sync

import androidx.preference.PreferenceManager
import app.consent.SyncDataCallback
import backend.BackendServer
import com.selmemex.plsdkandroid.model.PLGetSubjectDataRequest
import com.selmemex.plsdkandroid.model.PLSaveSubjectDataRequest
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.model.PLSynchronizationSubjectData
import com.selmemex.plsdkandroid.model.PMSyncDataRequest
import com.selmemex.plsdkandroid.util.PLError
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus.FAILURE
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus.NOTHING_CHANGED
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus.UPDATE_LOCALLY
import com.selmemex.plsdkandroid.util.PLSynchronizationStatus.UPDATE_ON_SERVER
import core.ConsentStringEncoder
import core.ConsentStringInput
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import listener.PlSdkInitListener
import network.ApiConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preferencelink.PlSdk
import services.SyncDataService

@RunWith(RobolectricTestRunner::class)
class PreferenceLinkSyncTest {
    private class Outcome(val data: PLSubjectData?, val status: PLSynchronizationStatus, val error: PLError?)

    /**
     * Started on construction; JUnit builds one instance per test, so each test has its own empty
     * subject store.
     */
    private val server = BackendServer().start()
    /**
     * These are the same default preferences PlSdk.initialize hands to PreferenceLinkHelper, so
     * synced values land here.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    /**
     * Milliseconds since the epoch, a minute apart, so t1 < t2 < t3 sets which side is newer.
     */
    private val t1 = 1_760_000_000_000L
    private val t2 = t1 + 60_000
    private val t3 = t2 + 60_000

    @Before
    fun initialize() {
        // Set before initialize, where PlSdk builds the service's ApiConfig.
        System.setProperty(ApiConfig.BACKEND_PROPERTY, server.baseUrl)
        var initialized = false
        PlSdk.initialize(RuntimeEnvironment.getApplication(), object : PlSdkInitListener {
            override fun onInitialized(isComplete: Boolean, error: Error?) { initialized = isComplete }
        })
        // The listener runs before initialize returns, so the flag is already set by now.
        assertTrue(initialized)
    }

    @After
    fun stop() {
        server.stop()
        // Cleared so no later test reaches this stopped server.
        System.clearProperty(ApiConfig.BACKEND_PROPERTY)
    }

    /**
     * The string is created at t1 and last updated at updated; an upload is expected to carry this
     * updated time as its timestamp.
     */
    private fun tcString(updated: Long, vendors: Set<Int>) = ConsentStringEncoder().encode(ConsentStringInput(
        Instant.ofEpochMilli(t1), Instant.ofEpochMilli(updated), 300, 1, 1, "en", 150, 4, false, false,
        emptySet(), setOf(1), emptySet(), false, "DE", vendors, emptySet(), emptySet(),
    ))

    /**
     * Blocks until the callback fires and fails after 10 seconds; outcome is set before countDown,
     * so the !! holds.
     */
    private fun sync(value: String = "a@b.example"): Outcome {
        val done = CountDownLatch(1)
        var outcome: Outcome? = null
        SyncDataService.syncData(PMSyncDataRequest("key", "email", value, mapOf("plan" to "gold")), object : SyncDataCallback {
            override fun onSyncResult(data: PLSubjectData?, syncDataStatus: PLSynchronizationStatus, error: PLError?) {
                outcome = Outcome(data, syncDataStatus, error)
                done.countDown()
            }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return outcome!!
    }

    /**
     * Reads the stored subject directly, bypassing sync.
     */
    private fun onServer(value: String = "a@b.example") = runBlocking {
        PreferenceLinkHelper.service!!.getSubjectData(PLGetSubjectDataRequest("key", "email", value, null)).data!!
    }

    @Test
    fun newerSideWinsAndEqualTimesChangeNothing() {
        prefs.edit().putString("IABTCF_TCString", tcString(t1, setOf(1))).apply()
        val serverTc = tcString(t2, setOf(1, 2))
        runBlocking {
            PreferenceLinkHelper.service!!.saveSubjectData(PLSaveSubjectDataRequest(mapOf("email" to "a@b.example",
                "IABTCF_TCString" to serverTc, "LR_TCString" to "lr2", "IABTCF_AddtlConsent" to "2~7.9~dv.",
                "LR_TCF_configVersion" to "5"), "key", "email", t2))
        }

        // Server t2 beats local t1: its values are copied into the preferences, and the
        // identifying email is left out of the returned data.
        val pulled = sync()
        assertEquals(UPDATE_LOCALLY, pulled.status)
        assertFalse(pulled.data!!.data.containsKey("email"))
        assertEquals(listOf(serverTc, "lr2", "2~7.9~dv."), listOf("IABTCF_TCString", "LR_TCString", "IABTCF_AddtlConsent").map { prefs.getString(it, null) })
        // The string 5 is stored as an int, and the recorded sync time is the server's t2.
        assertEquals(5, prefs.getInt("LR_TCF_configVersion", 0))
        assertEquals(t2, prefs.getLong("LR_lastSyncTime", 0))

        // Both sides now stand at t2.
        assertEquals(NOTHING_CHANGED, sync().status)

        val localTc = tcString(t3, setOf(3))
        prefs.edit().putString("IABTCF_TCString", localTc).putString("LR_TCString", "lr3").apply()
        // Local t3 beats server t2, so the local values are uploaded.
        assertEquals(UPDATE_ON_SERVER, sync().status)
        val saved = onServer()
        assertEquals(t3, saved.metaData!!.timestamp)
        // Saved along with them is plan from the request's additional data.
        assertEquals(listOf(localTc, "lr3", "gold"), listOf("IABTCF_TCString", "LR_TCString", "plan").map { saved.data[it] })
    }

    @Test
    fun subjectTheServerLacksGetsTheLocalData() {
        val localTc = tcString(t1, setOf(4))
        prefs.edit().putString("IABTCF_TCString", localTc).apply()
        // The store has no such subject and answers 400, yet an upload stamped t1 is expected with
        // no error.
        val outcome = sync("new@b.example")
        assertEquals(UPDATE_ON_SERVER, outcome.status)
        assertEquals(null, outcome.error)
        assertEquals(t1, onServer("new@b.example").metaData!!.timestamp)
        assertEquals(localTc, onServer("new@b.example").data["IABTCF_TCString"])
    }

    @Test
    fun noTimestampOrNoIdentifyingFieldFails() {
        val results = mutableListOf<Pair<PLSynchronizationStatus, PLError?>>()
        val callback = object : callback.SyncResultCallback {
            override fun onResult(data: PLSubjectData?, status: PLSynchronizationStatus, error: PLError?) { results += status to error }
        }
        // Null timestamp, then null identifying field; the assertion does not wait, so both
        // failures must be reported before syncData returns.
        PreferenceLinkHelper.syncData(PLSynchronizationSubjectData("key", "email", "a@b.example", null, emptyMap()), callback)
        PreferenceLinkHelper.syncData(PLSynchronizationSubjectData("key", null, "a@b.example", t1, emptyMap()), callback)
        assertEquals(listOf(FAILURE to PLError.TIMESTAMP_NOT_FOUND, FAILURE to PLError.IDENTIFYING_FIELD_NOT_FOUND), results)
    }
}
