/*
 * Checks in Robolectric that WebViewScreen hands the URL from its "privacy_url" extra to its
 * WebView.
 */
package com.selmemex.mobilesdk.ui.activity

import android.content.Intent
import android.webkit.WebView
import com.selmemex.mobilesdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewScreenTest {

    @Test
    fun loadsThePrivacyUrl() {
        val url = "http://127.0.0.1/privacy-policy"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewScreen::class.java).putExtra("privacy_url", url)
        // setup() runs the activity through create, start and resume, so the screen has loaded its
        // URL before the check below.
        val screen = Robolectric.buildActivity(WebViewScreen::class.java, intent).setup().get()
        // Robolectric's shadow WebView only records the URL given to loadUrl, so nothing is
        // fetched from the loopback address.
        assertEquals(url, shadowOf(screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
