package app.consent2

import java.util.UUID

object UuidGenerator {
    /**
     * Generates a random v4 UUID.
     *
     * @return The UUID.
     */
    fun generateUuid(): String {
        // toString gives the 36-character hyphenated hex form.
        return UUID.randomUUID().toString()
    }
}
