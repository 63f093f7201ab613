/*
 * Checks that Gson writes LeanplumInfo under its serialized names, with apiVersion at its default
 * of 1.0.6.
 */
package leanplum

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class LeanplumInfoTest {
    @Test
    fun serializesUnderItsSerializedNames() {
        assertEquals("""{"appId":"app","clientKey":"key","apiVersion":"1.0.6","userId":"user"}""",
            Gson().toJson(LeanplumInfo("app", "key", userId = "user")))
    }
}
