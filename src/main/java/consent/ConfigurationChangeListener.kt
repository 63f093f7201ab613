package consent

/** Told when a fetched configuration has another version than the stored one. */
interface ConfigurationChangeListener {
    fun onConfigurationVersionChanged(changed: Boolean)
}
