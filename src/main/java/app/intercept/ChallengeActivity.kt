/*
 * Hosts the challenge page in a WebView and connects it to the ChallengeSolver held by
 * ChallengeInterceptor. onCreate adds the page's WebViewBox to the solver's interceptor under its
 * lock and forwards page start and finish to that interceptor. It also exposes Bridge to the
 * page's script as pxCaptcha and points the solver's activity at this screen so the solver can
 * close it. onDestroy takes the box out again and, unless the screen is only being recreated for a
 * configuration change, tells the solver the page was left.
 */
package app.intercept

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.concurrent.withLock
import org.json.JSONObject
import requests.interceptor.ChallengeInterceptor

/**
 * Shows the challenge page. The page's pxCaptcha events reach the solver through its
 * WebViewInterceptor.
 */
class ChallengeActivity : Activity() {

    private var solver: ChallengeSolver? = null
    private var box: WebViewBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a ChallengeSolver there is nothing to report to, so the screen closes at once
        // and solver stays null, which makes onDestroy skip its work.
        val solver = ChallengeInterceptor.client as? ChallengeSolver ?: return finish()
        val interceptor = solver.interceptor
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(Bridge(interceptor), "pxCaptcha")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = interceptor.onPageStarted(view, url)

            override fun onPageFinished(view: WebView, url: String) = interceptor.onPageFinished(view)
        }
        val box = WebViewBox(webView)
        // The box list belongs to the interceptor and is used from other threads, so it changes
        // only under the interceptor's lock; onDestroy removes the same box.
        interceptor.lock.withLock { interceptor.boxes.add(box) }
        this.solver = solver
        this.box = box
        // Lets ChallengeSolver.send finish this screen, and lets onChallengeClosed tell this
        // instance from one it no longer points at.
        solver.activity = this
        setContentView(webView)
        // The URL is put in the Intent by ChallengeSolver.solveChallenge; an Intent without it
        // throws here.
        webView.loadUrl(intent.getStringExtra(EXTRA_CHALLENGE_URL)!!)
    }

    override fun onDestroy() {
        solver?.let { solver ->
            solver.interceptor.lock.withLock { solver.interceptor.boxes.remove(box) }
            // A configuration change destroys and recreates the screen, and only a real close may
            // cancel the challenge.
            if (!isChangingConfigurations) solver.onChallengeClosed(this)
        }
        super.onDestroy()
    }

    /** Answers the injected script's pxCaptcha.handleEvent(JSON). */
    class Bridge(private val listener: ChallengeListener) {
        @JavascriptInterface
        fun handleEvent(json: String) {
            // Malformed JSON throws JSONException. A missing stage gives an empty name and an
            // unknown one no match, so fromName returns null and the event is dropped. For
            // {"stage":"solved"} the case-insensitive match gives SOLVED.
            val stage = ChallengeStage.fromName(JSONObject(json).optString("stage")) ?: return
            listener.onChallenge(ChallengeEvent(stage))
        }
    }

    companion object {
        const val EXTRA_CHALLENGE_URL = "challenge_url"
    }
}
