package callbacks

import com.selmemex.mobilesdk.model.VendorList
import com.selmemex.mobilesdk.model.configuration.Configuration
import errors.ConsentResult

/** Gets the configuration, or the error that kept it. */
interface ConfigurationCallback {
    fun onResult(configuration: Configuration?, error: ConsentResult?)
}

/** Gets the global vendor list, or the error that kept it. */
interface VendorListCallback {
    fun onResult(vendorList: VendorList?, error: ConsentResult?)
}
