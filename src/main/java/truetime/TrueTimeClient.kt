package truetime

import java.io.IOException
import java.net.InetAddress
import org.apache.commons.net.ntp.NTPUDPClient

/**
 * Network time: the offset of the device clock from an NTP server's, taken by [initialize]. The server is the
 * system property [HOST_PROPERTY] (default pool.ntp.org); without a successful [initialize] the device time is used.
 */
class TrueTimeClient private constructor() {
    @Volatile
    var offsetMillis = 0L
        private set

    /** Asks the NTP server for the time; throws IOException when it cannot be reached. */
    @Throws(IOException::class)
    fun initialize() {
        val client = NTPUDPClient()
        client.setDefaultTimeout(java.time.Duration.ofSeconds(3))
        try {
            val info = client.getTime(InetAddress.getByName(System.getProperty(HOST_PROPERTY) ?: "pool.ntp.org"))
            info.computeDetails()
            offsetMillis = info.offset ?: 0L
        } finally {
            client.close()
        }
    }

    companion object {
        const val HOST_PROPERTY = "selmemex.ntpHost"
        private val instance = TrueTimeClient()

        fun getInstance() = instance
    }
}
