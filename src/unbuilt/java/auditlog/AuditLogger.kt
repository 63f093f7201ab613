/*
 * AuditLogger builds one audit log entry when it is constructed and can later upload it. The entry
 * wraps the supplied LogData, or, when none is given, LogData assembled from the consent settings,
 * the configuration, the device model, the decoded TC string and a consent-rates event. uploadLog
 * posts that entry. A non-successful response or an exception goes to onUploadFailure, which saves
 * the entry's data to LogStorage.
 */
package auditlog

import android.os.Build
import api.UploadClient
import com.selmemex.mobilesdk.model.AuditLog
import com.selmemex.mobilesdk.model.EventOrigin
import com.selmemex.mobilesdk.model.LogData
import com.selmemex.mobilesdk.model.TCStringDataRequest
import com.selmemex.mobilesdk.model.VendorList
import app.consent.ConfigurationProvider
import consent.ConsentData
import java.util.UUID
import storage.LogStorage
import tcstring.TCModel
import tcstring.TCStringDecoder
import time.TimeProvider
import util.ConsentMapper
import util.logDebug
import util.logError

internal class AuditLogger(
    private val logData: LogData?,
    private val sdkSettings: ConsentData?,
    private val configProvider: ConfigurationProvider?,
    val uploader: LogStorage?,
    private val vendorList: VendorList,
    private val eventOrigin: EventOrigin
) {
    /**
     * Built once, during construction, so the random id and timestamp are fixed and repeated
     * uploadLog calls send the same entry.
     */
    private val auditLog = createAuditLog()
    private fun TCModel?.toDataRequest(): TCStringDataRequest? =
        this?.let { ConsentMapper.toDataRequest(it) }


    /**
     * Only the entry's data is saved, not its id; with a null uploader the failure is just logged.
     */
    private suspend fun onUploadFailure(responseData: String) {
        logError(this,"Log upload fail. Log data: $auditLog, saving log to database")
        logError(this,"Log upload fail. Response data: $responseData, saving log to database")

        uploader?.save(auditLog.data)
    }

    // Builds a fresh log entry from the current consent state when none was supplied
    private fun createAuditLog() = AuditLog(
        UUID.randomUUID().toString(),
        logData ?: run {
            val userId = sdkSettings?.userId.orEmpty()
            val deviceModel = Build.MODEL
            // A missing provider or configuration gives version 0.
            val configVersion = configProvider?.configuration?.configurationVersion ?: 0
            val tcString = sdkSettings?.tcString.orEmpty()
            val addtlConsent = sdkSettings?.addtlConsent.orEmpty()
            // An empty TC string skips decoding, so toDataRequest then yields null.
            val decodedTcString = if (tcString.isNotEmpty()) TCStringDecoder().decode(tcString) else null
            val appId = configProvider?.configuration?.appId.orEmpty()
            val consentRatesEvent = ConsentRatesEventBuilder.create(
                tcString,
                addtlConsent,
                vendorList,
                configProvider,
                sdkSettings?.gvlVersion,
                false
            )
            // The event is sent as a side effect of construction, before any upload, and only when
            // logData was null.
            ConsentRatesEventBuilder.send(consentRatesEvent, sdkSettings)
            LogData(
                userId,
                deviceModel,
                decodedTcString.toDataRequest(),
                configVersion,
                "Android",
                tcString,
                addtlConsent,
                "1.1.11",
                eventOrigin.toString(),
                appId,
                consentRatesEvent.toString(),
                TimeProvider.now().time,
            )
        }

    )

    suspend fun uploadLog(client: UploadClient) {
        try {
            val response = client.api.upload(auditLog)
            if (response.isSuccessful()) {
                logDebug(this,"Log upload success. Log data: $auditLog")
                logDebug(this,"Log upload success. Response data: $response")

            } else {
                // For example, "message: Not Found, error code: 404".
                val responseData: String =
                    "message: ${response.message()}, error code: ${response.code()}"
                onUploadFailure(responseData)
            }
        } catch (e: Exception) {
            // An exception with a null message is reported as the text "null".
            onUploadFailure(e.message.toString())
        }
    }

}
