package com.selmemex.mobilesdk.model

import kotlinx.serialization.Serializable

/** A vendor of the global vendor list. */
@Serializable
data class Vendor(
    val id: Int = 0,
    val name: String? = null,
    val purposes: List<Int> = emptyList(),
    val legIntPurposes: List<Int> = emptyList(),
    val specialPurposes: List<Int> = emptyList(),
    val features: List<Int> = emptyList(),
    val specialFeatures: List<Int> = emptyList(),
    val policyUrl: String? = null,
    val deviceStorageDisclosureUrl: String? = null,
)
