/*
 * Assembles the payload that DailyActiveUsersReporter sends: the app id and configuration version
 * come from the configuration provider, and the vendor list version comes from the given list.
 */
package analytics

import app.consent.ConfigurationProvider
import com.selmemex.mobilesdk.model.ConsentRatesEvent
import com.selmemex.mobilesdk.model.VendorList

/** Builds the consent rates event from the stored strings and the versions they were made with. */
internal object ConsentRatesEventFactory {
    /**
     * Any field read through a null provider, configuration or vendor list comes out null instead
     * of failing. The strings are passed as given, so the reporter supplies empty text when
     * nothing is stored.
     */
    fun create(
        tcString: String,
        lrTcString: String,
        vendorList: VendorList?,
        configurationProvider: ConfigurationProvider?,
        consentRates: String?,
        dailyActiveUser: Boolean,
    ) = ConsentRatesEvent(
        appId = configurationProvider?.configuration?.appId,
        tcString = tcString,
        lrTcString = lrTcString,
        vendorListVersion = vendorList?.vendorListVersion,
        configurationVersion = configurationProvider?.configuration?.configurationVersion,
        consentRates = consentRates,
        dailyActiveUser = dailyActiveUser,
    )
}
