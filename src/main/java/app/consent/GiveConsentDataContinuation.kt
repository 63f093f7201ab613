package app.consent

import com.selmemex.mobilesdk.model.ConsentData
import com.selmemex.mobilesdk.model.EventOrigin

internal suspend fun giveConsentDataContinuation(
    data: ConsentData?,
    time: Int?
) {
    // Additional consent is saved first; null managers are skipped without error.
    instance.getAdditionalConsentManager()?.saveAdditionalConsent(
        newConsentData = data
    )

    // Both managers get the same date and API origin.
    instance.getConsentManager()?.saveConsent(
        newConsentData = data,
        saveDate = time,
        eventOrigin = EventOrigin.API
    )

    instance.getSecondaryConsentManager()?.saveConsent(
        newConsentData = data,
        saveDate = time,
        eventOrigin = EventOrigin.API
    )
}
