/*
 * Robolectric tests that send real HTTP calls through an OkHttpClient with RequestInterceptor to
 * two local CollectorServer instances: the SDK's collector, and a site whose block responses start
 * the challenge. Each blocked call runs on a pool thread and waits. Meanwhile the test finds the
 * ChallengeActivity the SDK launched, builds it through Robolectric and answers it through the
 * WebView's pxCaptcha JavaScript bridge. The waiting call then completes with a JSON body whose
 * px_error text tells how the challenge ended. start must run before each test, because it starts
 * the SDK for APP-1 and creates a user for the session.
 */
package sdk

import android.content.res.Configuration
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import app.intercept.ChallengeActivity
import app.intercept.WebViewBox
import app.intercept.WebViewInterceptor
import collector.CollectorServer
import com.perimeterx.mobile_sdk.session.PXSessionManager
import com.perimeterx.mobile_sdk.session.PXSessionsManager
import core.PxSdk
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import requests.interceptor.RequestInterceptor
import user.UserData

@RunWith(RobolectricTestRunner::class)
class ChallengeTest {
    /**
     * The SDK is started against this server, and its /protected path answers normally to requests
     * that carry the session's token.
     */
    private lateinit var collector: CollectorServer
    /** A site behind the bot defence that issued none of the session's tokens. */
    private lateinit var site: CollectorServer
    /**
     * Session manager of APP-1, taken from PxSdk once started.
     */
    private lateinit var session: PXSessionManager
    /**
     * Every call passes through the interceptor, so a blocked response reaches the test only after
     * the challenge is answered, with a px_error body.
     */
    private val client = OkHttpClient.Builder().addInterceptor(RequestInterceptor()).build()
    /**
     * Calls run off the test thread, because a blocked call returns only after the challenge is
     * answered, and the test thread must keep working the main looper until then.
     */
    private val background = Executors.newCachedThreadPool()

    @Before
    fun start() {
        collector = CollectorServer.start(0)
        site = CollectorServer.start(0)
        PxSdk.start(RuntimeEnvironment.getApplication(), listOf("APP-1"), "http://127.0.0.1:${collector.port()}")
        session = PxSdk.instance!!.session
        // A state of 0 means no session yet; newUser is called only after the session has started.
        waitUntil { session.sessionInfo.state != 0 }
        // newUser suspends, so runBlocking waits for it; the user id set here is what the app_info
        // records carry.
        runBlocking { session.newUser(UserData("user-1", null, null)) }
    }

    @After
    fun stop() {
        collector.stop()
        site.stop()
    }

    /**
     * Returns the Future at once, so the test can open the challenge while the response is still
     * pending.
     */
    private fun call(server: CollectorServer, path: String): Future<Response> =
        background.submit<Response> { client.newCall(Request.Builder().url("http://127.0.0.1:${server.port()}$path").build()).execute() }

    /**
     * nextStartedActivity removes the intent it returns, so each call waits for a newly started
     * activity; setup then runs create, start and resume.
     */
    private fun openChallenge(): ActivityController<ChallengeActivity> {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil { application.peekNextStartedActivity() != null }
        return Robolectric.buildActivity(ChallengeActivity::class.java, application.nextStartedActivity).setup()
    }

    /**
     * The WebView is taken as the first child of the activity's content view.
     */
    private fun ActivityController<ChallengeActivity>.webView() =
        get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Waits up to ten seconds for the blocked call; on timeout, get throws and the test fails.
     */
    private fun pxError(response: Future<Response>) = JSONObject(response.get(10, TimeUnit.SECONDS).body!!.string()).getString("px_error")

    @Test
    fun protectedRequestCarriesTheHeadersAndOtherFailuresKeepTheirBody() {
        // The collector issued the session's token, so /protected answers 200 and the request
        // carries the token header.
        val ok = call(collector, "/protected").get()
        assertEquals(200, ok.code)
        assertEquals("{\"protected\":\"content\"}", ok.body!!.string())
        assertEquals(session.headers[PXSessionManager.TOKEN_HEADER], ok.request.header(PXSessionManager.TOKEN_HEADER))

        // A 404 that is not a block passes through with its own body.
        val missing = call(collector, "/missing").get()
        assertEquals(404, missing.code)
        assertTrue(missing.body!!.string().contains("Not Found"))

        // Both URLs are reported as outgoing URLs in exactly one app_info batch, which is sent in
        // the background, hence the wait.
        waitUntil { collector.records("app_info").any { it.has("urls") } }
        val urls = collector.records("app_info").single { it.has("urls") }.getAsJsonArray("urls").map { it.asString }
        assertEquals(setOf("http://127.0.0.1:${collector.port()}/protected", "http://127.0.0.1:${collector.port()}/missing"), urls.toSet())
    }

    @Test
    fun blockedRequestShowsTheChallengeUntilSolved() {
        // The site issued none of the tokens, so this call is blocked and waits on the challenge.
        val blocked = call(site, "/protected")
        val controller = openChallenge()
        val webView = controller.webView()
        val page = "http://127.0.0.1:${site.port()}/challenge"
        // The challenge WebView loads the site's /challenge page.
        assertEquals(page, shadowOf(webView).lastLoadedUrl)

        // A page start makes the SDK give the page its session data, as Base64 JSON holding the
        // session token.
        shadowOf(webView).webViewClient.onPageStarted(webView, page, null)
        val pageData = PXSessionsManager.sessionData(page)!!
        val data = JSONObject(String(Base64.decode(pageData, Base64.NO_WRAP)))
        assertEquals(session.sessionData!!.token, data.getString("token"))
        // The same data is written into the page's sessionStorage under px_mobile_data by
        // evaluated script.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("sessionStorage.setItem(\"px_mobile_data\", \"$pageData\")"))
        // While the challenge is shown, the user agent is a fixed prefix followed by the session
        // uuid.
        assertEquals("PhantomJS/${session.uuid}", webView.settings.userAgentString)
        assertTrue(session.challengeState!!.webViewReady)
        // Page finish evaluates script that hooks pxCaptcha.handleEvent; the token cookie is set
        // asynchronously, hence the wait that follows.
        shadowOf(webView).webViewClient.onPageFinished(webView, page)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("pxCaptcha.handleEvent"))
        waitUntil { CookieManager.getInstance().getCookie(page) == "${PXSessionsManager.TOKEN_COOKIE}=${session.sessionData!!.token}" }

        (shadowOf(webView).getJavascriptInterface("pxCaptcha") as ChallengeActivity.Bridge).handleEvent("{\"stage\":\"solved\"}")
        // A solved stage completes the blocked call with the solved message and finishes the
        // activity.
        assertTrue(pxError(blocked).endsWith("user has solved the challenge successfully"))
        assertTrue(controller.get().isFinishing)
        // Once the challenge is answered, a new page start no longer sets the challenge user
        // agent.
        shadowOf(webView).webViewClient.onPageStarted(webView, page, null)
        assertNotEquals("PhantomJS/${session.uuid}", webView.settings.userAgentString)
    }

    @Test
    fun cancellingOrLeavingTheChallengeCancelsIt() {
        // A cancelled stage sent from the page answers the blocked call as cancelled.
        val cancelled = call(site, "/protected")
        val webView = openChallenge().webView()
        (shadowOf(webView).getJavascriptInterface("pxCaptcha") as ChallengeActivity.Bridge).handleEvent("{\"stage\":\"cancelled\"}")
        assertTrue(pxError(cancelled).endsWith("challenge was cancelled by the user"))

        val left = call(site, "/protected")
        // Tearing down an unanswered challenge through pause, stop and destroy also cancels it.
        openChallenge().pause().stop().destroy()
        assertTrue(pxError(left).endsWith("challenge was cancelled by the user"))
    }

    @Test
    fun aScreenTurnedOrDestroyedAfterItsAnswerCancelsNothing() {
        val turned = call(site, "/protected")
        val first = openChallenge()
        // A configuration change must not answer the pending call: after 1.5 s it is still open,
        // and the first controller's WebView can still solve it.
        first.configurationChange(Configuration(first.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        // Gives a wrongly sent answer time to arrive before the test checks that the call is still
        // pending.
        Thread.sleep(1500)
        assertFalse(turned.isDone)
        (shadowOf(first.webView()).getJavascriptInterface("pxCaptcha") as ChallengeActivity.Bridge).handleEvent("{\"stage\":\"solved\"}")
        assertTrue(pxError(turned).endsWith("user has solved the challenge successfully"))

        val next = call(site, "/protected")
        val second = openChallenge()
        // Destroying the earlier, already answered activity must not cancel the second challenge,
        // which is checked after the same pause.
        first.pause().stop().destroy()
        Thread.sleep(1500)
        assertFalse(next.isDone)
        (shadowOf(second.webView()).getJavascriptInterface("pxCaptcha") as ChallengeActivity.Bridge).handleEvent("{\"stage\":\"solved\"}")
        assertTrue(pxError(next).endsWith("user has solved the challenge successfully"))
        assertTrue(second.get().isFinishing)
    }

    @Test
    fun requestsBlockedWhileAChallengeIsShownTakeItsAnswer() {
        for ((stage, answer) in listOf("solved" to "user has solved the challenge successfully", "cancelled" to "challenge was cancelled by the user")) {
            // Two calls are blocked at the same time.
            val blocked = List(2) { call(site, "/protected") }
            val webView = openChallenge().webView()
            Thread.sleep(1000)
            // openChallenge took the only started intent, so no second ChallengeActivity was
            // opened for the second call.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
            (shadowOf(webView).getJavascriptInterface("pxCaptcha") as ChallengeActivity.Bridge).handleEvent("{\"stage\":\"$stage\"}")
            // One answer completes both calls with the same message; the loop checks this for
            // solved and for cancelled.
            blocked.forEach { assertTrue(pxError(it).endsWith(answer)) }
        }
    }

    @Test
    fun boxesTakeTheirUrlAndSyncAgain() {
        val interceptor = WebViewInterceptor()
        // PXSessionsManager serves as the cookie store, so registering writes the session's
        // cookies for the URL.
        interceptor.cookieStore = PXSessionsManager
        val known = WebView(RuntimeEnvironment.getApplication())
        val box = WebViewBox(known)
        interceptor.boxes.add(box)
        interceptor.boxes.add(WebViewBox(WebView(RuntimeEnvironment.getApplication())))
        val url = "http://127.0.0.1:${site.port()}/page"
        // Only the box that wraps this WebView gets the URL; a WebView that no box holds changes
        // nothing.
        interceptor.registerWebView(known, url)
        interceptor.registerWebView(WebView(RuntimeEnvironment.getApplication()), "http://other/")
        assertEquals(url, box.url)
        assertEquals(listOf(url, null), interceptor.boxes.map { it.url })

        // The cookie is written asynchronously after registration.
        waitUntil { CookieManager.getInstance().getCookie(url) != null }
        CookieManager.getInstance().removeAllCookies(null)
        // After every cookie is cleared, syncAllBoxes writes the cookie again for each box's URL.
        interceptor.syncAllBoxes()
        waitUntil { CookieManager.getInstance().getCookie(url) != null }
    }
}
