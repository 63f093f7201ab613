package loader

import com.selmemex.mobilesdk.model.VendorList

/** Loads a vendor list, or a translation of one, by file name. */
interface VendorListLoader {
    suspend fun loadVendorList(fileName: String): VendorList?
}
