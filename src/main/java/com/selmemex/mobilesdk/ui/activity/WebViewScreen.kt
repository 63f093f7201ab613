/*
 * Shows the page named by the "privacy_url" intent extra in a full-screen WebView, with JavaScript
 * and DOM storage enabled and wide-viewport scaling. A plain WebViewClient keeps link navigation
 * inside the view.
 */
package com.selmemex.mobilesdk.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import binding.WebViewScreenBinding

internal class WebViewScreen : AppCompatActivity() {

    private lateinit var binding: WebViewScreenBinding
    private lateinit var pageUrl: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = WebViewScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing privacy_url extra makes the !! throw, so callers must always supply it.
        intent?.let { pageUrl = it.getStringExtra("privacy_url")!! }
        configureWebView()
        loadPage(pageUrl)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        binding.webView.apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.domStorageEnabled = true
        }
    }

    private fun loadPage(url: String) {
        binding.webView.loadUrl(url)
    }
}
