/*
 * Pairs a WebView with the last URL registered for it.
 */
package app.intercept

import android.webkit.WebView

class WebViewBox(@JvmField val webView: WebView) {
    @JvmField
    var url: String? = null
}
