package listener

/** Told once the preference-link SDK is initialized ([isComplete]) or why it is not. */
interface PlSdkInitListener {
    fun onInitialized(isComplete: Boolean, error: Error?)
}
