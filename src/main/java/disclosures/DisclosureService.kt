package disclosures

import app.consent.VendorListRepository
import app.consent.getVendorList
import com.selmemex.mobilesdk.model.Disclosure
import storage.DataStorage

/** The device storage disclosures of the vendor list's vendors, per purpose. */
internal class DisclosureService(
    private val mapper: DisclosureMapper,
    private val storage: DataStorage?,
    private val vendorListRepository: VendorListRepository?,
) {
    /** Every disclosure for [purpose] of every vendor whose disclosure file can be had; null without a vendor list. */
    suspend fun getDisclosures(purpose: Int): List<Disclosure>? {
        val vendors = vendorListRepository?.getVendorList()?.vendors?.values ?: return null
        return vendors.flatMap { vendor ->
            storage?.getDisclosures(vendor.id) ?: vendor.deviceStorageDisclosureUrl?.let { url ->
                try {
                    vendorListRepository.api.getDisclosures(url).body()?.let { mapper.map(it.disclosures) }
                } catch (e: Exception) {
                    null
                }
            }?.also { storage?.storeDisclosures(vendor.id, it) } ?: emptyList()
        }.filter { purpose in it.purposes }
    }
}
