/*
 * Decides whether consent must be asked for again, using stored GDPR state, the stored TC string
 * and the configuration's redisplay intervals. needsConsent picks a consent time, and
 * isRedisplayDue adds the shortest matching interval to it and compares the result with now,
 * reading and updating the stored next-display time.
 */
package app.consent

import app.consent2.ConsentDataMapper
import com.selmemex.mobilesdk.model.configuration.Configuration
import consent.ConsentStorage
import decoder.ConsentStringDecoder
import event.ConsentEvent
import time.DateProvider

internal class ConsentRequirement {
    companion object {
        fun needsConsent(configuration: Configuration?, sharedPreferencesStorage: ConsentStorage): Boolean {
            val gdprApplies = sharedPreferencesStorage.getGdprApplies()

            // Only an explicit 0 skips consent; any other stored value falls through to the TC
            // string check.
            if (gdprApplies == 0) {
                PrivacyManagerHelper.dispatchEvent(ConsentEvent.NOT_SUBJECT_TO_GDPR)
                return false
            }

            val tcString = sharedPreferencesStorage.getTcString() ?: ""
            val tcStringHasNoContent = sharedPreferencesStorage.getTcString().isNullOrEmpty()
            if (tcStringHasNoContent) {
                return true
            }

            var consentTime: Long

            val decoder = ConsentStringDecoder()
            val singleConsent = decoder.decode(tcString)
            consentTime = singleConsent?.fields?.dates?.timestamp ?: 0L

            // Only an explicit false swaps in the fallback time; a null configuration or
            // suppressed interface keeps the decoded timestamp.
            if (configuration?.suppressUserInterface == false) {
                consentTime = sharedPreferencesStorage.getFallbackDisplayTime()
            }

            return if (configuration == null) {
                true
            } else {
                isRedisplayDue(configuration, sharedPreferencesStorage, consentTime)
            }
        }

        private fun isRedisplayDue(
            configuration: Configuration, storage: ConsentStorage, consentTime: Long
        ): Boolean {
            val timeout = storage.getNextDisplay()

            val timeouts = mutableListOf<Long>()

            if (storage.isVendorChanged()) {
                // Multiplying by 1000 puts the configured intervals in the same milliseconds unit
                // as the Date-based times below.
                timeouts.add(configuration.redisplayAfter?.vendorChange!! * 1000)
            }

            if (storage.isConfigChanged()) {
                timeouts.add(configuration.redisplayAfter?.configChange!! * 1000)
            }

            if (storage.isAccepted()) {
                timeouts.add(configuration.redisplayAfter?.accept!! * 1000)
            }

            if (storage.isRejected()) {
                timeouts.add(configuration.redisplayAfter?.reject!! * 1000)
            }

            // Upper bound of 390 days
            timeouts.add(ConsentDataMapper.MAX_CONSENT_AGE)

            // MAX_CONSENT_AGE is always in the list, so minOrNull never yields null here.
            val minTimeout = timeouts.minOrNull() ?: 0L

            if (consentTime == 0L || minTimeout == 0L) {
                return true
            }

            val now = DateProvider.getCurrentDate().time

            // A stored time that is later gets replaced: consentTime 1000, minTimeout 500 and
            // stored 2000 save and compare 1500.
            timeout.takeUnless { it == 0L }?.let {
                val newTimeout = consentTime + minTimeout

                return if (newTimeout < it) {
                    storage.setNextDisplay(newTimeout)
                    now >= newTimeout
                } else {
                    now >= it
                }
            }

            // With no stored time yet, the computed one is saved before the comparison.
            storage.setNextDisplay(consentTime + minTimeout)
            return now >= consentTime + minTimeout
        }
    }
}
