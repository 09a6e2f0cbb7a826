/*
 * Hooks WebView page loads to inject a script that forwards 'pxCaptcha' window events to
 * pxCaptcha.handleEvent, and to push stored cookies and session data from cookieStore into the
 * page. When the SDK is protected, registering a page also marks the current challenge state as
 * WebView-ready. In bot-defender mode the user agent is switched while a challenge is unsolved.
 * Tracked WebViewBox entries share the lock, and registerWebView records each view's latest URL so
 * syncAllBoxes can replay registration. Cookies are always written through CookieManager on the
 * main looper.
 */
package app.intercept

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import java.net.HttpCookie
import java.util.concurrent.locks.ReentrantLock
import util.Formatter
import core.BotMode
import core.PxSdk

class WebViewInterceptor : ChallengeListener, WebViewCallbacks {
    @JvmField
    var cookieStore: CookieStore? = null
    @JvmField
    var listener: EventSink? = null
    /**
     * If listener is null, the event is dropped.
     */
    override fun onChallenge(challengeEvent: ChallengeEvent) {
       listener?.send(challengeEvent)
    }

    @JvmField
    val boxes: ArrayList<WebViewBox> = arrayListOf()
    @JvmField
    val lock: ReentrantLock = ReentrantLock()

    /**
     * The session restore runs asynchronously, so its success or fallback branch finishes after
     * the user-agent update below has already run.
     */
    override fun onPageStarted(webView: WebView, url: String) {
            injectListenerScript(webView)
            registerWebView(webView, url)
            restoreSession(webView, url) { success ->
                if (success) {
                    PxSdk.instance?.resume()
                } else {
                    // The SDK resumes only when restoreCookies returns a list; a null result
                    // leaves it paused.
                    cookieStore?.restoreCookies(url)?.let {
                        postCookies(it)
                        PxSdk.instance?.resume()
                    }
                }
            }
            // While a challenge is unsolved in bot-defender mode, the user agent carries the session id
            var userAgent: String? = null
            val sdk = PxSdk.instance
            if (sdk != null && sdk.mode === BotMode.BOT_DEFENDER) {
                if (sdk.isProtected()) {
                    val session = sdk.session
                    val challengeState = session.challengeState
                    if (challengeState == null || !challengeState.solved) {
                        userAgent = Formatter.format("PhantomJS/%@", session.uuid)
                    }
                }
            }
            // When no challenge is pending, userAgent is null, which resets the WebView to its
            // default agent.
            if (sdk != null && webView.settings.userAgentString != userAgent) {
                webView.settings.userAgentString = userAgent
            }
    }

    /**
     * Copies under the lock so iteration can't clash with concurrent edits and registerWebView can
     * take the lock itself; boxes without a URL are skipped.
     */
    fun syncAllBoxes() {
        lock.lock()
        val list = ArrayList(boxes)
        lock.unlock()
        for (box in list) {
            val url = box.url
            if (url != null) {
                registerWebView(box.webView, url)
            }
        }

    }

    // Writes the stored mobile data into the page's sessionStorage and reports whether that worked
    fun restoreSession(view: WebView, url: String, completion: (Boolean) -> Unit) {
        // With no cookieStore or no session data, no script runs and completion is never called.
        val storage = cookieStore?.sessionData(url)
        storage?.let { session ->
                val script =
        "(function(){" +
                "try { sessionStorage.setItem(\"px_mobile_data\", \"" + session + "\"); } catch(e) { return \"error\"; } " +
                "return \"ok\"" +
                "})()"
                // evaluateJavascript returns JSON, so the literal ok arrives quoted.
                view.evaluateJavascript(script) { notifyResult(completion, it) }
        }
    }


    /**
     * Only the first box whose view matches gets the URL; an unknown view adds nothing.
     */
    fun registerWebView(view: WebView, url: String) {
        val sdk = PxSdk.instance
        if (sdk != null && sdk.isProtected()) {
            val challengeState = sdk.session.challengeState
            if (challengeState != null) {
                challengeState.webViewReady = true
            }
        }
        lock.lock()
        for (box in boxes) {
            if (box.webView == view) {
                box.url = url
                break
            }
        }
        lock.unlock()


        cookieStore?.registerCookies(url)?.let {
            postCookies(it)
        }

    }

    /**
     * Runs the same listener injection as onPageStarted once loading ends.
     */
    override fun onPageFinished(webView: WebView) {
        injectListenerScript(webView)
    }


    /**
     * Defers to the main thread so callers off it, such as script callbacks, can still set
     * cookies.
     */
    fun postCookies(cookies: ArrayList<HttpCookie>) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            applyCookies(cookies)
        }
    }

    fun injectListenerScript(view: WebView) {
        val script =
        "(function() { window.addEventListener('pxCaptcha', function(e) { pxCaptcha.handleEvent(JSON.stringify(e.detail)); }) })();"
        view.evaluateJavascript(script) { discard(it) }
    }


    companion object {
        private fun notifyResult(completion: (Boolean) -> Unit, result: String?) {
            // For example, "\"ok\"" gives true, while "\"error\"" or "null" gives false.
            val success = (result == "\"ok\"")
            completion.invoke(success)
        }

        private fun discard(result: String?) {
            return
        }

        /**
         * Turns cookie acceptance on first, then stores each cookie under its own domain using its
         * HttpCookie string form.
         */
        private fun applyCookies(cookies: ArrayList<HttpCookie>) {
            CookieManager.getInstance().setAcceptCookie(true)
            for (cookie in cookies) {
                CookieManager.getInstance().setCookie(cookie.getDomain(), cookie.toString())
            }
        }
    }
}
