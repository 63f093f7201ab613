/*
 * Reads and saves a preference-link subject, keyed by API key and identifying field and value. It
 * uses its own Retrofit client with Gson on the ApiConfig's base address. Both public calls go
 * through call, which turns each response into a Result. That Result holds either the subject data
 * or a PLError.
 */
package privacy.sync

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.selmemex.plsdkandroid.model.PLGetSubjectDataRequest
import com.selmemex.plsdkandroid.model.PLSaveSubjectDataRequest
import com.selmemex.plsdkandroid.model.PLSubjectData
import com.selmemex.plsdkandroid.util.PLError
import java.io.IOException
import network.ApiConfig
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The preference-link service: a subject's data by API key, identifying field and identifying value. */
class PreferenceLinkService(apiConfig: ApiConfig) {

    /** The subject's [data], or the [error] that took its place. */
    class Result(val data: PLSubjectData?, val error: PLError?)

    /**
     * Paths resolve against the base address, and the API key goes in the X-Api-Key header.
     */
    internal interface SubjectApi {
        @GET("subjects")
        suspend fun getSubject(
            @Header(API_KEY_HEADER) apiKey: String,
            @Query("identifyingField") identifyingField: String,
            @Query("identifyingValue") identifyingValue: String,
        ): Response<PLSubjectData>

        /**
         * Sending a plain map means Gson writes exactly these three keys, including any null
         * value.
         */
        @POST("subjects")
        suspend fun saveSubject(
            @Header(API_KEY_HEADER) apiKey: String,
            @Body body: Map<String, @JvmSuppressWildcards Any?>,
        ): Response<PLSubjectData>
    }

    // Whole numbers in a subject's data come back as Long rather than Double.
    private val api = Retrofit.Builder()
        .baseUrl(apiConfig.baseUrl)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()))
        .build()
        .create(SubjectApi::class.java)

    suspend fun getSubjectData(request: PLGetSubjectDataRequest): Result =
        call { api.getSubject(request.apiKey, request.identifyingField, request.identifyingValue) }

    suspend fun saveSubjectData(request: PLSaveSubjectDataRequest): Result = call {
        api.saveSubject(
            request.apiKey,
            mapOf("identifyingField" to request.identifyingField, "timestamp" to request.timestamp, "data" to request.data),
        )
    }

    /** A refused request (400) is BAD_REQUEST_ERROR; no answer, another failure or an empty answer is NO_DATA. */
    private suspend fun call(request: suspend () -> Response<PLSubjectData>): Result = try {
        val response = request()
        // The 400 case is checked before the body, because Retrofit gives a null body for error
        // responses.
        if (response.code() == 400) {
            Result(null, PLError.BAD_REQUEST_ERROR)
        } else {
            // A success with no body, such as a 204, gives NO_DATA. Other non-400 failures, such
            // as a 500, also reach this branch with a null body.
            Result(response.body(), if (response.body() == null) PLError.NO_DATA else null)
        }
    } catch (e: IOException) {
        // Only IOException, such as a lost connection or a timeout, is caught here; conversion and
        // other errors propagate.
        Result(null, PLError.NO_DATA)
    }

    companion object {
        /**
         * This class does not read URL itself; the base address comes from the ApiConfig it is
         * given.
         */
        const val URL = "https://preference-link.selmemex.com/"
        const val API_KEY_HEADER = "X-Api-Key"
    }
}
