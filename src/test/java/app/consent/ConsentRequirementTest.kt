/*
 * Tests when ConsentRequirement asks for consent again. The inputs are the stored TC string, the
 * accept or reject rate, the last shown time, the next-display deadline and the configuration's
 * redisplayAfter periods. consentGiven writes a consent made a given number of days ago, and
 * needed evaluates the requirement against this test's configuration or another one.
 */
package app.consent

import com.selmemex.mobilesdk.model.configuration.Configuration
import com.selmemex.mobilesdk.model.configuration.RedisplayAfter
import consent.ConsentPreferences
import core.ConsentStringEncoder
import core.ConsentStringInput
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentRequirementTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = ConsentPreferences(app.getSharedPreferences("iab", 0), app.getSharedPreferences("sdk", 0))
    /**
     * Seconds in a day, 86400, because redisplayAfter values are in seconds.
     */
    private val day = 24 * 3600L
    /**
     * Redisplay periods: 2 days after a vendor change, 3 after a configuration change, 30 after
     * accept and 5 after reject.
     */
    private val configuration = Configuration(redisplayAfter = RedisplayAfter(vendorChange = 2 * day, configChange = 3 * day, accept = 30 * day, reject = 5 * day))

    /**
     * Writes a TC string created and updated [daysAgo] days back, stores the rate and that time as
     * last shown, and clears the next-display deadline. The deadline must be cleared because a
     * stored earlier deadline is kept.
     */
    private fun consentGiven(daysAgo: Long, rates: String) {
        val time = Instant.now().minusSeconds(daysAgo * day)
        preferences.setTcString(ConsentStringEncoder().encode(ConsentStringInput(time, time, 300, 1, 0, "en", 150, 4, true, false,
            emptySet(), setOf(1), emptySet(), false, "DE", setOf(2), emptySet(), emptySet())))
        preferences.setConsentRatesValue(rates)
        preferences.setLastShownTime(time.toEpochMilli())
        preferences.setNextDisplay(0)
    }

    private fun needed(configuration: Configuration? = this.configuration) = ConsentRequirement.needsConsent(configuration, preferences)

    @Test
    fun consentIsNeededUnlessGdprDoesNotApplyOrAConsentIsStored() {
        assertTrue(needed())
        consentGiven(1, ConsentPreferences.ACCEPTED)
        assertFalse(needed())
        // Without a configuration, consent is needed even with a stored consent.
        assertTrue(needed(null))
        // GDPR not applying plus no TC string means no consent is needed.
        preferences.setGdprApplies(0)
        preferences.setTcString(null)
        assertFalse(needed())
    }

    @Test
    fun theShortestRedisplayTimeOfTheStoredReasonsCounts() {
        consentGiven(10, ConsentPreferences.ACCEPTED)
        assertFalse(needed())
        // Accepted 10 days ago with a 30-day period, so the next display is 20 days from now; the
        // check allows 5 seconds of drift.
        assertEquals(Instant.now().minusSeconds(10 * day).plusSeconds(30 * day).toEpochMilli().toDouble(), preferences.getNextDisplay().toDouble(), 5000.0)
        // Rejected 10 days ago with a 5-day period, so the deadline has passed.
        consentGiven(10, ConsentPreferences.REJECTED)
        assertTrue(needed())
        consentGiven(1, ConsentPreferences.ACCEPTED)
        // The configuration-change flag is not cleared by consentGiven. A consent from 1 day ago
        // is within the 3-day period, but one from 4 days ago is past it, even though the 30-day
        // accept period has not run out.
        preferences.onConfigurationVersionChanged(true)
        assertFalse(needed())
        consentGiven(4, ConsentPreferences.ACCEPTED)
        assertTrue(needed())
    }

    @Test
    fun aLaterDeadlineDoesNotReplaceAStoredEarlierOne() {
        consentGiven(1, ConsentPreferences.ACCEPTED)
        // A deadline one second in the past wins over the later deadline the accept period would
        // give, and it stays stored.
        preferences.setNextDisplay(System.currentTimeMillis() - 1000)
        assertTrue(needed())
        assertTrue(preferences.getNextDisplay() < System.currentTimeMillis())
    }

    @Test
    fun withTheInterfaceShownTheFallbackTimeCounts() {
        consentGiven(1, ConsentPreferences.ACCEPTED)
        // Last shown 40 days ago is ignored with this configuration but makes consent needed once
        // suppressUserInterface is false.
        preferences.setLastShownTime(System.currentTimeMillis() - 40 * day * 1000)
        assertFalse(needed())
        assertTrue(needed(configuration.copy(suppressUserInterface = false)))
    }
}
