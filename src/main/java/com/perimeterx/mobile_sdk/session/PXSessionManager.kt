/*
 * Talks to the collector for one app id over OkHttp. post sends JSON to the collector address plus
 * a path on the IO dispatcher and returns the parsed answer, throwing on a failed status.
 * runSessionStart and requestTokenRefresh get the session id and token; updateSessionData sets
 * sessionInfo.state to 1, and updateHeaders rebuilds the token header that PXSessionsManager hands
 * to requests. Reports go through sendActivity, which stamps each one with app id, session id and
 * the saved maps, and drops failures. newUser and updateUser store the user id in SessionStorage
 * before running their tasks.
 */
package com.perimeterx.mobile_sdk.session

import android.content.Context
import app.session.tasks.NewUserCoroutine
import app.session.tasks.OutgoingTimerCoroutine
import app.session.tasks.RefreshTokenCoroutine
import app.session.tasks.RegisterOutgoingUrlCoroutine
import app.session.tasks.SessionDataUpdateCoroutine
import app.session.tasks.SetAdditionalDataCoroutine
import app.session.tasks.SetCustomParametersCoroutine
import app.session.tasks.StartSessionCoroutine
import app.session.tasks.UpdateHeadersCoroutine
import app.session.tasks.UpdateUserCoroutine
import core.ChallengeState
import data.SessionData
import events.SessionEventType
import java.io.IOException
import java.util.Date
import java.util.Timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import storage.SessionField
import storage.SessionStorage
import touch.TouchPoint
import touch.removeAllTouches
import user.UserData

/**
 * The session of one app id with the collector: its token, headers, stored user and the
 * activities that it reports.
 */
class PXSessionManager(val appId: String, private val collectorUrl: String, context: Context) {

    class SessionInfo {
        /** 0 until the collector has given a session. */
        @Volatile
        var state: Int = 0
        @Volatile
        var backgroundTask: Job? = null
        @Volatile
        var backgroundTimeMillis: Long = 0
        @Volatile
        var fallbackUserId: String? = null
    }

    /**
     * Maps that sendActivity copies into every report as customParameters and additionalData.
     */
    class SavedManager {
        var additionalData: HashMap<String, String> = HashMap()
        var customParameters: HashMap<String, String> = HashMap()
    }

    val mutex = Mutex()
    var outgoingUrlTimer: Timer? = null
    val pendingUrls = ArrayList<String>()
    val storage = SessionStorage(context, appId)
    val sessionInfo = SessionInfo()
    val savedManager = SavedManager()

    @Volatile
    var sessionData: SessionData? = null
        private set

    /** Headers for the app's requests; they carry the current token. */
    @Volatile
    var headers: Map<String, String> = emptyMap()
        private set

    /** The challenge being shown for this session, null when none is. */
    @Volatile
    var challengeState: ChallengeState? = null

    val uuid: String?
        get() = sessionData?.sessionId

    suspend fun runSessionStart() {
        // post throws on a network error or non-success status, so a failed start leaves the
        // session start date and the headers as they were.
        val answer = post("session/start", JSONObject().put("appId", appId))
        SessionDataUpdateCoroutine(this, SessionData(answer.getString("sessionId"), answer.getString("token")))
        // sessionStartDate lives on the shared PXSessionsManager, so the most recent start of any
        // app id's session overwrites it.
        PXSessionsManager.sessionStartDate = Date()
        removeAllTouches()
        UpdateHeadersCoroutine()()
    }

    suspend fun startNewSession() = StartSessionCoroutine(this)

    suspend fun requestTokenRefresh(event: SessionEventType) {
        // A refresh needs an existing session id; before the first start this throws
        // IllegalStateException with this message.
        val data = checkNotNull(sessionData) { "no session to refresh" }
        val answer = post("session/refresh", JSONObject().put("appId", appId).put("sessionId", data.sessionId).put("event", event.name))
        // Keeps the current session id and takes only the new token from the answer.
        SessionDataUpdateCoroutine(this, SessionData(data.sessionId, answer.getString("token")))
        UpdateHeadersCoroutine()()
    }

    fun updateSessionData(data: SessionData) {
        sessionData = data
        // Any non-zero state is what PxSdk.isProtected reports as protected.
        sessionInfo.state = 1
    }

    fun updateHeaders() {
        // With no session data yet the map is empty, so requests carry no token header.
        headers = sessionData?.let { mapOf(TOKEN_HEADER to it.token) } ?: emptyMap()
    }

    suspend fun sendEvent(event: SessionEventType) {
        sendActivity("event", JSONObject().put("event", event.name))
    }

    suspend fun sendAppInfoActivity(user: UserData) {
        // org.json's put with a null value removes the key, so a user without urls, extra or
        // userId simply sends no such field.
        sendActivity("app_info", JSONObject().put("userId", user.userId).put("extra", user.extra).put("urls", user.urls?.let { JSONArray(it) }))
    }

    suspend fun sendTouches(touches: List<TouchPoint>) {
        val points = JSONArray()
        // Each point becomes an object with x, y and time; the caller in PXSessionsManager sends
        // only non-empty lists.
        touches.forEach { points.put(JSONObject().put("x", it.x).put("y", it.y).put("time", it.time)) }
        sendActivity("touches", JSONObject().put("touches", points))
    }

    // Calls an app makes on its session

    suspend fun newUser(user: UserData) {
        // The user id is stored before the task runs, so it is kept even if the task fails.
        storage.set(SessionField.USER_ID, user.userId)
        NewUserCoroutine(this, user)()
    }

    suspend fun updateUser(user: UserData) {
        storage.set(SessionField.USER_ID, user.userId)
        UpdateUserCoroutine(this, user)()
    }

    suspend fun setCustomParameters(customParameters: HashMap<String, String>) = SetCustomParametersCoroutine(this, customParameters)

    suspend fun setAdditionalData(additionalData: HashMap<String, String>) = SetAdditionalDataCoroutine(this, additionalData)

    /** Queues the URL; one batch goes to the collector five seconds after the first. */
    suspend fun registerOutgoingUrl(url: String) {
        RegisterOutgoingUrlCoroutine(this, url)()
        OutgoingTimerCoroutine(this)
    }

    suspend fun refreshToken() = RefreshTokenCoroutine(this, SessionEventType.TOKEN_REQUESTED_UPDATE)()

    private suspend fun sendActivity(type: String, activity: JSONObject) {
        // These keys are set last, so they overwrite any type, appId, sessionId, customParameters
        // or additionalData keys the caller put in. A null session id removes that key.
        activity.put("type", type).put("appId", appId).put("sessionId", sessionData?.sessionId)
            .put("customParameters", JSONObject(savedManager.customParameters as Map<*, *>))
            .put("additionalData", JSONObject(savedManager.additionalData as Map<*, *>))
        // A failed send is dropped: activities are reports, and their callers go on without them.
        try {
            post("activity", activity)
        } catch (e: Exception) {
        }
    }

    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed, so a collector address ending in one or more slashes still
        // gets exactly one before the path.
        val request = Request.Builder().url(collectorUrl.trimEnd('/') + "/" + path)
            .post(body.toString().toRequestBody(JSON)).build()
        // use closes the response even when the status check throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("collector answered ${response.code} to $path")
            // The whole body is read as text; a body that is not a JSON object throws
            // JSONException.
            JSONObject(response.body!!.string())
        }
    }

    companion object {
        const val TOKEN_HEADER = "X-Sdk-Token"
        private val JSON = "application/json".toMediaType()
        /**
         * A single client shared by all sessions, so its connection pool and threads are reused
         * across calls.
         */
        private val client = OkHttpClient()
    }
}
