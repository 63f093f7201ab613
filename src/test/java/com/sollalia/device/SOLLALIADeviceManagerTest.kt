/*
 * Exercises SOLLALIADeviceManager's promise-based methods: the OT string store, the dark-mode
 * setting with its system fallback, and the remote config, which stays empty until MainActivity
 * has fetched it. Each test builds a new module on startApp, which also clears the fetched flag,
 * so an earlier test's config does not carry over.
 */
package com.sollalia.device

import com.sollalia.RecordingPromise
import com.sollalia.startApp
import com.sollalia.startMainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SOLLALIADeviceManagerTest {
    private lateinit var module: SOLLALIADeviceManager

    @Before
    fun setUp() {
        module = SOLLALIADeviceManager(startApp())
    }

    /**
     * Hands a new RecordingPromise to the method and returns it, so its resolution or rejection
     * can be read once the call returns.
     */
    private fun call(method: (RecordingPromise) -> Unit) = RecordingPromise().also(method)

    @Test
    fun otStringIsRejectedUntilSetThenReturned() {
        val none = call(module::getOTString)
        assertEquals("GET_OT_STRING_ERROR", none.rejected)
        // While no string is set, getOTTCString gives an empty string, whereas getOTString
        // rejects.
        assertEquals("", module.getOTTCString())

        module.setOTString("CQabc.YAAA")
        assertEquals(listOf<Any?>("CQabc.YAAA"), call(module::getOTString).resolved)
        assertEquals("CQabc.YAAA", module.getOTTCString())
    }

    @Test
    fun darkModeFollowsTheSystemUntilSetAndAfterReset() {
        // The +night qualifier makes the system theme dark, so the system-following state reads
        // isDarkMode true.
        RuntimeEnvironment.setQualifiers("+night")
        fun darkMode() = JSONObject(call { module.getDarkMode(it) }.resolved.single() as String).toString()
        assertEquals("""{"isSystemTheme":true,"isDarkMode":true}""", darkMode())

        module.setDarkMode(false)
        assertEquals("""{"isSystemTheme":false,"isDarkMode":false}""", darkMode())

        val reset = call(module::resetDarkMode)
        assertEquals(listOf<Any?>(null), reset.resolved)
        assertEquals("""{"isSystemTheme":true,"isDarkMode":true}""", darkMode())
    }

    @Test
    fun remoteConfigIsEmptyUntilFetchedThenTyped() {
        val defaults = mapOf(
            "on" to "true", "off" to "false", "number" to "42", "text" to "hi",
            "object" to """{"a":{"b":1}}""", "array" to "[1,\"x\"]", "empty" to "", "broken" to "{oops",
        )
        // Before startMainActivity has run, the fetched flag is false and the promise resolves
        // with an empty JSON object.
        assertEquals(listOf<Any?>("{}"), call(module::getRemoteConfig).resolved)

        startMainActivity(defaults)
        val json = JSONObject(call(module::getRemoteConfig).resolved.single() as String)
        // Values come back typed: the strings true and false become booleans, and object and array
        // text becomes nested JSON; numbers stay strings, and empty or unparsable text is kept as
        // it was.
        assertEquals(true, json.get("on"))
        assertEquals(false, json.get("off"))
        assertEquals("42", json.get("number"))
        assertEquals("hi", json.get("text"))
        assertEquals(1, json.getJSONObject("object").getJSONObject("a").get("b"))
        assertEquals("x", (json.get("array") as JSONArray).get(1))
        assertEquals("", json.get("empty"))
        assertEquals("{oops", json.get("broken"))
        // A key that is not among the defaults is absent from the result.
        assertNull(json.opt("missing"))
    }
}
