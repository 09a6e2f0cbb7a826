/*
 * Process-wide registry of the session managers, filled by PxSdk.start in app id order, and the
 * adapter that the interceptors and touch tracker call. As ChallengeHandler and CookieStore it
 * answers only from the first manager: its token header, its session data as Base64 JSON, and a
 * token cookie scoped to the page's host. As TouchStateListener it sends each app id's recorded
 * touches to that app id's session. lastActivityTimerMillis, set at start, is the mark that
 * shouldNotify measures against.
 */
package com.perimeterx.mobile_sdk.session

import android.util.Base64
import app.intercept.CookieStore
import java.net.HttpCookie
import java.net.URL
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException
import org.json.JSONObject
import requests.interceptor.ChallengeHandler
import touch.ActivityStateTracker
import touch.TouchPoint
import touch.TouchStateListener
import touch.pullTouches

/**
 * The sessions of every app id. The first one is the session that the app's requests and the
 * challenge page use.
 */
object PXSessionsManager : ChallengeHandler, CookieStore, TouchStateListener {

    const val ACTIVITY_TIMER_PERIOD_MS = 60_000L
    /**
     * 5 * 60_000 is 300000 ms. With lastActivityTimerMillis at 0, shouldNotify gives false at
     * 299999 and true from 300000.
     */
    const val TOKEN_REFRESH_INTERVAL_MS = 5 * 60_000L
    const val TOKEN_COOKIE = "_sdk_token"

    /** Start of the current session. */
    @Volatile
    var sessionStartDate: Date? = null

    val activityTimerMutex = Mutex()
    val headersMutex = Mutex()

    @Volatile
    var lastActivityTimerMillis: Long = 0

    @JvmField
    val sessionManagers = CopyOnWriteArrayList<PXSessionManager>()

    fun getSessionManagers(): List<PXSessionManager> = sessionManagers

    /** Whether the token is due for its scheduled refresh at this time. */
    fun shouldNotify(nowMillis: Long): Boolean = nowMillis - lastActivityTimerMillis >= TOKEN_REFRESH_INTERVAL_MS

    /**
     * Before any start there is no manager, so headers, session data and cookies all come back
     * null.
     */
    private fun primary(): PXSessionManager? = sessionManagers.firstOrNull()

    override fun getHeaders(url: URL): Map<String, String>? = primary()?.headers

    /** The challenge page named in a block answer, or null for any other failure. */
    override fun getChallenge(url: URL, body: String): String? =
        try {
            // optString gives an empty string for a missing key, which takeIf turns into null; a
            // body that is not JSON, such as an HTML error page, lands in the catch.
            JSONObject(body).optString("challengeUrl").takeIf { it.isNotEmpty() }
        } catch (e: JSONException) {
            null
        }

    override fun sessionData(url: String): String? {
        val session = primary() ?: return null
        val data = session.sessionData ?: return null
        val json = JSONObject().put("appId", session.appId).put("sessionId", data.sessionId).put("token", data.token)
        // NO_WRAP keeps the Base64 on a single line, with no line breaks inside longer values.
        return Base64.encodeToString(json.toString().toByteArray(), Base64.NO_WRAP)
    }

    override fun registerCookies(url: String): ArrayList<HttpCookie>? = cookies(url)

    override fun restoreCookies(url: String): ArrayList<HttpCookie>? = cookies(url)

    private fun cookies(url: String): ArrayList<HttpCookie>? {
        val token = primary()?.sessionData?.token ?: return null
        val cookie = HttpCookie(TOKEN_COOKIE, token)
        // Version 0 makes it an original Netscape-style cookie, not an RFC 2965 one.
        cookie.version = 0
        // Scoped to the page's host with path /, so every path on that host gets the cookie; a
        // malformed url throws MalformedURLException.
        cookie.domain = URL(url).host
        cookie.path = "/"
        return arrayListOf(cookie)
    }

    override fun onFirstTouch(tracker: ActivityStateTracker) = sendTouches()

    override fun onWaitingForTouches(tracker: ActivityStateTracker) = sendTouches()

    override fun onCapacityFull(tracker: ActivityStateTracker) = sendTouches()

    /** Sends each app id's recorded touches to the collector, leaving its buffer empty. */
    private fun sendTouches() {
        // Runs off the caller's thread, and each manager's failure is caught on its own so one app
        // id cannot stop the others' sends.
        CoroutineScope(Dispatchers.Default).launch {
            sessionManagers.forEach { sessionManager ->
                try {
                    val touches = ArrayList<TouchPoint>()
                    pullTouches(sessionManager.appId, touches)
                    if (touches.isNotEmpty()) {
                        sessionManager.sendTouches(touches)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }
}
