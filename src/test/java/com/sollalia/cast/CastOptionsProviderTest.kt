/*
 * Checks that the Cast options provider named in the app's manifest meta-data builds options with
 * the expected receiver application id, reaching the provider by reflection from the class name
 * the way the framework does.
 */
package com.sollalia.cast

import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.OptionsProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CastOptionsProviderTest {

    @Test
    fun theManifestsOptionsProviderCarriesTheReceiverId() {
        // found as the Cast framework finds it: by the class name in the app's meta-data
        val context = RuntimeEnvironment.getApplication()
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        val name = metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")
        // The class needs a public no-argument constructor and must implement OptionsProvider; if
        // the meta-data key is missing, name is null and the !! throws.
        val provider = Class.forName(name!!).getDeclaredConstructor().newInstance() as OptionsProvider

        assertEquals("CC1AD845", provider.getCastOptions(context).receiverApplicationId)
    }
}
