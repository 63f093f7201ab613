/*
 * Creates a random UUID consent ID, saves it to the storage when one is given, and returns it.
 */
package app.consent

import consent.ConsentStorage
import java.util.UUID

internal class ConsentIdProvider {

    private fun saveId(storage: ConsentStorage?, consentId: String) {
        storage?.setConsentId(consentId)
    }

    fun createId(storage: ConsentStorage?): String {
        val newId = UUID.randomUUID().toString()
        saveId(storage, newId)
        return newId
    }
}
