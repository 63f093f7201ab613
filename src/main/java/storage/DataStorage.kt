package storage

import android.content.Context
import com.selmemex.mobilesdk.model.Disclosure
import com.selmemex.mobilesdk.model.VendorList
import java.io.File
import kotlinx.serialization.encodeToString
import network.ApiConfig

/**
 * What the SDK fetched: the last vendor list (kept in a file, so it outlives the process) and the vendors'
 * disclosures (kept for the process).
 */
class DataStorage(context: Context) {
    private val vendorListFile = File(context.filesDir, "vendor-list.json")
    private val disclosures = mutableMapOf<Int, List<Disclosure>>()

    fun storeVendorList(vendorList: VendorList) = vendorListFile.writeText(ApiConfig.JSON.encodeToString(vendorList))

    fun getVendorList(): VendorList? = try {
        ApiConfig.JSON.decodeFromString<VendorList>(vendorListFile.readText())
    } catch (e: Exception) {
        null
    }

    /** True when no vendor list was ever stored, so the shipped fallback files are to be used. */
    fun shouldFallback(): Boolean = !vendorListFile.exists()

    fun getDisclosures(vendorId: Int): List<Disclosure>? = disclosures[vendorId]

    fun storeDisclosures(vendorId: Int, list: List<Disclosure>) {
        disclosures[vendorId] = list
    }

    /** Forgets the disclosures, so that they are fetched again when next asked for. */
    fun refresh() = disclosures.clear()
}
