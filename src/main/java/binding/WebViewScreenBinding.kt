package binding

import android.view.LayoutInflater
import android.webkit.WebView
import com.selmemex.mobilesdk.R

/** View binding of web_view_screen.xml (written by hand: the build has no binding generator). */
class WebViewScreenBinding private constructor(val root: WebView) {
    val webView: WebView = root

    companion object {
        fun inflate(inflater: LayoutInflater) =
            WebViewScreenBinding(inflater.inflate(R.layout.web_view_screen, null, false) as WebView)
    }
}
