package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The global vendor list (GVL), or the translation of its purposes and features into one language
 * (purposes-<lang>.json, which holds the same maps without vendors).
 */
@Serializable
data class VendorList(
    val vendorListVersion: Int? = null,
    val tcfPolicyVersion: Int? = null,
    val lastUpdated: String? = null,
    val purposes: Map<String, Purpose> = emptyMap(),
    val specialPurposes: Map<String, Purpose> = emptyMap(),
    val features: Map<String, Purpose> = emptyMap(),
    val specialFeatures: Map<String, Purpose> = emptyMap(),
    val vendors: Map<String, Vendor> = emptyMap(),
) {
    @Transient
    var purposesList: List<Purpose> = emptyList()
        private set

    @Transient
    var specialFeaturesList: List<Purpose> = emptyList()
        private set

    @Transient
    var vendorsList: List<Vendor> = emptyList()
        private set

    /** Turns the maps, keyed by id, into lists ordered by id (vendors by name, symbols last). */
    fun parseVendorList() {
        purposesList = purposes.values.sortedBy { it.id }
        specialFeaturesList = specialFeatures.values.sortedBy { it.id }
        vendorsList = vendors.values.sortedWith(app.consent2.VendorComparators)
    }
}

/** The screen's name for the vendor list it loads. */
typealias VendorListResponse = VendorList

/** A purpose, special purpose, feature or special feature. */
@Serializable
data class Purpose(val id: Int = 0, val name: String? = null, val description: String? = null)
