/*
 * Start and finish notifications for pages loading in a WebView.
 */
package app.intercept

import android.webkit.WebView

interface WebViewCallbacks {
    fun onPageStarted(webView: WebView, url: String)

    fun onPageFinished(webView: WebView)
}
