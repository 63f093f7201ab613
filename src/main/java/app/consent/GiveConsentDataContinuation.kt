/*
 * Saves the consent data with each consent manager the instance has, in this order: additional,
 * primary, then secondary. Any manager that is null is skipped.
 */
package app.consent

import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin

internal suspend fun giveConsentDataContinuation(
    data: ConsentData?,
    consentScreen: Int?
) {
    // The additional manager gets only the data, with no consent screen and no event origin.
    instance.getAdditionalConsentManager()?.saveAdditionalConsent(
        newConsentData = data
    )

    // Both managers get the same consent screen and API origin.
    instance.getConsentManager()?.saveConsent(
        newConsentData = data,
        consentScreen = consentScreen,
        eventOrigin = EventOrigin.API
    )

    instance.getSecondaryConsentManager()?.saveConsent(
        newConsentData = data,
        consentScreen = consentScreen,
        eventOrigin = EventOrigin.API
    )
}
