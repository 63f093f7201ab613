package com.selmemex.mobilesdk.model.tcfcommands

import app.consent.PrivacyManagerHelper
import callback.TcfCommandCallback
import consent.ConsentPreferences
import database.DatabaseManager
import storage.DataStorage

/** The TCF API's event-status listeners: each gets the current TC data whenever the event status changes. */
object EventStatusListenerCommandHandler {
    private val listeners = mutableListOf<TcfCommandCallback>()

    fun addEventListener(listener: TcfCommandCallback) {
        listeners += listener
    }

    /** When [condition] holds, sends the current TC data (with its event status) to every listener. */
    suspend fun notify(condition: Boolean, @Suppress("UNUSED_PARAMETER") storage: DataStorage?, preferences: ConsentPreferences?) {
        if (!condition || listeners.isEmpty()) return
        val database = PrivacyManagerHelper.getContext()?.let { DatabaseManager(it) }
        val tcData = TCDataHandler().getTcData(database, preferences)
        listeners.toList().forEach { it.onResult(tcData, tcData != null) }
    }
}
