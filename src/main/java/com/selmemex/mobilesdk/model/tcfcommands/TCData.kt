/*
 * Plain data classes, not serializable, that carry the TCF API's answer. The id-keyed maps map
 * each id string to a Boolean. PairConsents pairs consents with legitimate interests for purposes,
 * vendors and publisher custom purposes.
 */
package com.selmemex.mobilesdk.model.tcfcommands

/** The TCF API's TCData object, as getTCData and the event-status listeners receive it. */
data class TCData(
    val tcString: String?,
    val tcfPolicyVersion: Int?,
    val cmpId: Int?,
    val cmpVersion: Int?,
    val gdprApplies: Boolean?,
    val eventStatus: String?,
    val cmpStatus: String?,
    val isServiceSpecific: Boolean?,
    val useNonStandardStacks: Boolean?,
    val publisherCC: String?,
    val purposeOneTreatment: Boolean?,
    val outOfBand: OutOfBand?,
    val purpose: PairConsents<Map<String, Boolean>>?,
    val vendor: PairConsents<Map<String, Boolean>>?,
    val specialFeatureOptIns: Map<String, Boolean>?,
    val publisher: Publisher?,
    val listenerId: String?,
    val publisherCustomString: String?,
)

/**
 * Both maps are keyed by vendor id.
 */
data class OutOfBand(val allowedVendors: Map<String, Boolean>, val disclosedVendors: Map<String, Boolean>)

/**
 * Both halves always have the same type T.
 */
data class PairConsents<T>(val consents: T, val legitimateInterests: T)

/**
 * The publisher's own purposes, plus its restrictions as nested maps of ints.
 */
data class Publisher(
    val consents: Map<String, Boolean>,
    val legitimateInterests: Map<String, Boolean>,
    val customPurpose: PairConsents<Map<String, Boolean>>,
    val restrictions: Map<String, Map<String, Int>>,
)
