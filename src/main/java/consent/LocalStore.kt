package consent

import android.content.Context
import com.selmemex.mobilesdk.model.VendorList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import loader.VendorListLoader
import network.ApiConfig

/**
 * The fallback files that ship with the SDK (its assets): the vendor list and the purpose translations
 * (purposes-<lang>.json), used when they cannot be fetched.
 */
class LocalStore(private val context: Context) : VendorListLoader {
    override suspend fun loadVendorList(fileName: String): VendorList? = withContext(Dispatchers.IO) {
        try {
            context.assets.open(fileName).bufferedReader().use { ApiConfig.JSON.decodeFromString<VendorList>(it.readText()) }
        } catch (e: Exception) {
            null
        }
    }
}
