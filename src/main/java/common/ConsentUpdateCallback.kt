package common

/** Told whenever the stored consent changes or is confirmed, with the TC string that now holds it. */
interface ConsentUpdateCallback {
    fun onConsentUpdated(tcString: String?)
}
