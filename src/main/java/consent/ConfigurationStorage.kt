/*
 * Persists a Configuration as JSON in the app-private file "gdpr-mobile-selmemex.json" and reads
 * it back on the IO dispatcher. storeConfiguration encodes with the default Json and writes from a
 * coroutine it does not wait for. getConfiguration suspends until the file is read and decoded
 * with JsonStreamer, which ignores unknown keys. Read failures are logged and give null, and a
 * failed write is logged and dropped.
 */
package consent

import android.content.Context
import com.selmemex.mobilesdk.model.configuration.Configuration
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import app.consent2.logError
import app.consent2.logInfo

class ConfigurationStorage(private val context: Context) {
    /**
     * Suspends until the background read finishes, and returns null when no file exists yet,
     * reading fails or the JSON doesn't decode.
     */
    suspend fun getConfiguration(): Configuration? {
        return GlobalScope.async(Dispatchers.IO) {
            var config: Configuration? = null
            var fileInputStream: FileInputStream? = null

            try {
                fileInputStream = context.openFileInput("gdpr-mobile-selmemex.json")
                val inputStreamReader = InputStreamReader(fileInputStream)
                val bufferedReader = BufferedReader(inputStreamReader)

                val stringBuilder = StringBuilder()
                // Only the first line is read, which is enough because the default Json encoder
                // writes compact JSON with newlines inside strings escaped.
                var character = bufferedReader.readLine()
                for (c in character) {
                    stringBuilder.append(c)
                }

                fileInputStream.close()
                inputStreamReader.close()
                bufferedReader.close()

                config = JsonStreamer.decodeFromString<Configuration>(stringBuilder.toString())
            } catch (e: FileNotFoundException) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass of IOException.
                logInfo(this, "Configuration file not found because SDK is started for the first time.")
            } catch (e: IOException) {
                logError(this, "Error reading stored configuration.")
            } catch (e: Exception) {
                logError(this, "Configuration reading failed.")
            } finally {
                // Closes the file also when reading or decoding threw.
                fileInputStream?.close()
            }

            config
        }.await()
    }

    fun storeConfiguration(configuration: Configuration) {
        // The coroutine is not awaited, so the call returns before the file is written and the
        // caller can't see whether the write succeeded.
        CoroutineScope(Dispatchers.IO).launch {
            var outputStream: FileOutputStream? = null

            try {
                val configurationJson: String =
                    Json.encodeToString(configuration)
                val fileContent = configurationJson.toByteArray()

                // MODE_PRIVATE replaces any earlier file content instead of appending to it.
                outputStream = context.openFileOutput(
                    "gdpr-mobile-selmemex.json",
                    Context.MODE_PRIVATE
                )
                outputStream.write(fileContent)

                logInfo(this, "Configuration stored successfully.")

            } catch (e: Exception) {
                logError(this, "Configuration saving failed.")
            } finally {
                outputStream?.close()
            }
        }
    }

    private object JsonSettings{
        fun configureJson(builder: JsonBuilder) {
            builder.ignoreUnknownKeys = true
        }
    }

    /**
     * Lets the stored file hold keys that Configuration doesn't declare without decoding failing.
     */
    private val JsonStreamer = Json(builderAction = JsonSettings::configureJson)
}
