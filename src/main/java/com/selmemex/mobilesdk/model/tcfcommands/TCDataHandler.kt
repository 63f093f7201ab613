/*
 * Answers getTCData requests by reading stored consent values from ConsentStorage, decoding their
 * bit strings and the stored TC string, and passing a TCData object to a TcfCommandCallback.
 * executeCommand builds the storage and database helpers from the context and checks the callback,
 * the GDPR state and the vendor id parameter before it calls getTcData. getTcData returns a
 * minimal object when GDPR does not apply. Otherwise it decodes out-of-band ids on the IO
 * dispatcher and the consent bit strings on the Default dispatcher. Caller-supplied vendor ids
 * narrow only the vendor consents, out-of-band maps and publisher restrictions.
 */
package com.selmemex.mobilesdk.model.tcfcommands

import android.content.Context
import androidx.preference.PreferenceManager
import callback.TcfCommandCallback
import com.selmemex.mobilesdk.util.SdkInfo
import consent.ConsentStorage
import database.DatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.consent2.logError
import app.consent2.logInfo
import parser.ConsentStringParser
import app.consent.PrivacyManagerHelper

/**
 * Builds the TCF data returned for getTCData commands.
 */
internal class TCDataHandler {

    /**
     * Turns a string of '0'/'1' characters into a map keyed by 1-based position as a string. With
     * a filter, only the filter ids become keys, and an id past the end of the string maps to
     * false. For example, "101" with filter [3, 5] gives {"3": true, "5": false}. Ids must be at
     * least 1, because the character is read at index id - 1.
     */
    internal fun parseBinary(
        rawBits: String?, filter: IntArray? = null
    ): Map<String, Boolean> {
        if (rawBits.isNullOrEmpty()) return emptyMap()
        val encoded = mutableMapOf<String, Boolean>()
        if (!filter.isNullOrEmpty()) {
            filter.forEach { id ->
                encoded[id.toString()] = id <= rawBits.length && rawBits[id - 1] == '1'
            }
        } else {
            // Without a filter every character becomes an entry, so "101" gives {"1": true, "2":
            // false, "3": true}; any character other than '1' counts as false.
            rawBits.forEachIndexed { index, c ->
                encoded["${index + 1}"] = c == '1'
            }
        }
        return encoded
    }

    /**
     * Parses the stored TC string and reports, for each id, whether it is in the parsed purpose
     * list or vendor list. With a filter, the keys are the filter ids. Otherwise the keys come
     * from the ids loaded from the database, so a null database manager gives an empty map.
     */
    private suspend fun parseOOBData(
        isPurposeType: Boolean,
        filter: IntArray? = null,
        databaseManager: DatabaseManager?,
        sharedPreferences: ConsentStorage?
    ): Map<String, Boolean> {

        val parsed = sharedPreferences?.getTcString()?.let { ConsentStringParser().parse(it) }
        // Get either purposes or vendors id list..
        val oobIds = if (isPurposeType) parsed?.purposes?.ids else parsed?.vendors?.ids

        val encoded = mutableMapOf<String, Boolean>()
        // An absent or empty id list returns an empty map even when a filter is given, so filtered
        // ids are then missing instead of false.
        if (oobIds.isNullOrEmpty()) return emptyMap()
        if (!filter.isNullOrEmpty()) {
            filter.forEach { id ->
                encoded[id.toString()] = id in oobIds
            }
            return encoded
        }

        // For example, stored ids [1, 2, 3] checked against a parsed list [2] give {"1": false,
        // "2": true, "3": false}.
        return databaseManager?.loadStoredIds()?.associate { id ->
            id.toString() to (id in oobIds)
        } ?: emptyMap()
    }

    /**
     * Groups restriction entries by purpose id, and each maps vendor id strings to the restriction
     * type, falling back to 3 when the type is null. A null filter keeps every vendor. An entry
     * with null vendors yields an empty inner map. If two entries share a purpose id, associate
     * keeps the later one.
     */
    internal fun parsePublisherRestrictions(
        filter: IntArray? = null, sharedPreferences: ConsentStorage?
    ): Map<String, Map<String, Int>> {
        val parsed = sharedPreferences?.getTcString()?.let { ConsentStringParser().parse(it) }
        val restrictions = parsed?.publisherRestrictions?.getPublisherRestrictionEntries()
        if (restrictions.isNullOrEmpty()) return emptyMap()

        return restrictions.associate { entry ->
            entry.purposeId.toString() to (entry.vendors
                ?.filter { filter == null || filter.contains(it) }?.associate {
                    it.toString() to (entry.restrictionType ?: 3)
                } ?: emptyMap())
        }
    }

    /**
     * Executes the command to obtain TCF data of the consent given by the user.
     * @param callback An instance of the [TcfCommandCallback] that will be used to return the obtained TCF data.
     * @param parameter An instance of [IntArray] that contains the IDs of the vendors from whom the TCF data will
     * be obtained. If empty, the TCF data from all vendors will be obtained.
     */
    suspend fun executeCommand(
        callback: Any?, parameter: Any?, context: Context?
    ) {
        // Combines the default shared preferences of the given context with a named preferences
        // file from PrivacyManagerHelper's context; a null context leaves storage null.
        val sharedPreferences = context?.let {
            ConsentStorage(
                PreferenceManager.getDefaultSharedPreferences(it.applicationContext),
                PrivacyManagerHelper.getContext()?.applicationContext?.getSharedPreferences(
                    "com.selmemex.mobilesdk.preferences", Context.MODE_PRIVATE
                )
            )
        }
        val databaseManager = context?.let { DatabaseManager(context.applicationContext) }
        val mCallback = callback as? TcfCommandCallback
        if (mCallback == null) {
            logError(this, "__tcfapi: getTCFData unexpected callback type.")
            return
        }
        // Only a stored value of -1 stops here, and the callback is not invoked. A null storage
        // passes, and getTcData then treats GDPR as not applying.
        if (sharedPreferences?.getGdprApplies() == -1) {
            logError(this, "__tcfapi: GDPR applies is unknown.")
            return
        }
        // A parameter that is null, empty or not an IntArray is treated as a request for all
        // vendors.
        val tcf2ValidVendorsIDs = parameter as? IntArray
        // Return the TCF data of all vendors, or only of those selected by the publisher.
        if (tcf2ValidVendorsIDs.isNullOrEmpty()) {
            val tcData = getTcData(databaseManager, sharedPreferences)
            mCallback.onResult(tcData, true)
            logInfo(this, "__tcfapi: Sent callback for getTCFData.")
            return
        }

        // Rejects ids of zero or less with a failed result, because parseBinary reads index id - 1
        // and would otherwise go out of range.
        if (tcf2ValidVendorsIDs.any { (it) <= 0 }) {
            mCallback.onResult(null, success = false)
            logError(this, "__tcfapi: Invalid number found in getTCData parameters.")
            return
        }

        val tcData = getTcData(databaseManager, sharedPreferences, tcf2ValidVendorsIDs)
        mCallback.onResult(tcData, true)
        logInfo(this, "__tcfapi: Sent callback for filtered getTCFData.")
    }

    suspend fun getTcData(
        databaseManager: DatabaseManager?,
        sharedPreferences: ConsentStorage?,
        vendorIds: IntArray? = null,
    ): TCData? {

        val tcString: String? = sharedPreferences?.getTcString()
        val cmpId: Int? = sharedPreferences?.getCmpId()
        val cmpVersion: Int = SdkInfo.getCmpVersion()
        // Only a stored 1 means GDPR applies; 0, -1, null or any other value leads to the minimal
        // response below.
        val gdprApplies: Boolean = (sharedPreferences?.getGdprApplies() == 1)

        when (gdprApplies) {
            // The minimal object carries policy version 2, the CMP id and version, and gdprApplies
            // false; every other field is null.
            false -> return TCData(
                null, 2, cmpId, cmpVersion, false,
                null, null, null, null, null, null, null, null, null, null, null, null, null
            )
            true -> {}
        }

        val eventStatus: String? = PrivacyManagerHelper.getEventName()
        val cmpStatus: String? = PrivacyManagerHelper.getSdkState()

        val parsedUseNonStandardStacks = sharedPreferences?.getUseNonStandardStacks() == 1
        val parsedPublisherCC = sharedPreferences?.getPublisherCC()
        val parsedPurposeOneTreatment: Boolean =
            sharedPreferences?.getPurposeOneTreatment() == 1

        // The IO context covers the out-of-band lookups that read storage and the database. The
        // nested Default context does the pure bit-string decoding, and its block result becomes
        // the return value.
        return withContext(Dispatchers.IO) {
            try {
                // Get out of band purposes and vendors.
                val purposesOOBResult = parseOOBData(true, vendorIds, databaseManager, sharedPreferences)
                val vendorsOOBResult = parseOOBData(false, vendorIds, databaseManager, sharedPreferences)
                val outOfBand = OutOfBand(purposesOOBResult, vendorsOOBResult)

                withContext(Dispatchers.Default) {
                    // Parse purpose consents and legitimate interests.
                    val purpose: PairConsents<Map<String, Boolean>> = PairConsents(
                        parseBinary(sharedPreferences?.getPurposeConsents(), filter = null),
                        parseBinary(sharedPreferences?.getPurposeLegitimateInterests(), filter = null)
                    )
                    // Parse vendor consents and legitimate interests.
                    val vendor: PairConsents<Map<String, Boolean>> = PairConsents(
                        parseBinary(sharedPreferences?.getVendorConsents(), filter = vendorIds),
                        parseBinary(sharedPreferences?.getVendorLegitimateInterests(), filter = vendorIds)
                    )
                    // Parse special feature opt-ins.
                    val specialFeatureOptIns: Map<String, Boolean> =
                        parseBinary(sharedPreferences?.getSpecialFeatureOptIns(), filter = null)

                    // Parse publisher related data.
                    val parsedPublisher = Publisher(
                        consents = parseBinary(sharedPreferences?.getPublisherConsents(), filter = null),
                        legitimateInterests = parseBinary(sharedPreferences?.getPublisherLegitimateInterests(), filter = null),
                        customPurpose = PairConsents(
                            parseBinary(sharedPreferences?.getPublisherCustomConsents(), filter = null),
                            parseBinary(sharedPreferences?.getPublisherCustomLegitimateInterests(), filter = null)
                        ),
                        restrictions = parsePublisherRestrictions(vendorIds, sharedPreferences)
                    )

                    val publisherCustomString = sharedPreferences?.getPublisherCustomString()

                    // Create the result object.
                    TCData(
                        tcString = tcString,
                        tcfPolicyVersion = 2,
                        cmpId = cmpId,
                        cmpVersion = cmpVersion,
                        gdprApplies = gdprApplies,
                        eventStatus = eventStatus,
                        cmpStatus = cmpStatus,
                        isServiceSpecific = true,
                        useNonStandardStacks = parsedUseNonStandardStacks,
                        publisherCC = parsedPublisherCC,
                        purposeOneTreatment = parsedPurposeOneTreatment,
                        outOfBand = outOfBand,
                        purpose = purpose,
                        vendor = vendor,
                        specialFeatureOptIns = specialFeatureOptIns,
                        publisher = parsedPublisher,
                        "",
                        publisherCustomString = publisherCustomString
                    )
                }
            } catch (e: Exception) {
                // Any exception from parsing or lookups is logged, and null is returned instead of
                // a partially built object.
                logError(this, "Get TCData parsing error: ${e.localizedMessage}.")
                null
            }
        }
    }
}
