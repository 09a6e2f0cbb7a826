/*
 * Robolectric tests of the session layer, with APP-1 and APP-2 started against a local
 * CollectorServer that records what the SDK sends, each record tagged with a type such as
 * session_start, token_refresh, event or app_info. start waits until both session managers have a
 * state other than 0, so every test begins with live sessions. Tests set timestamps and state
 * fields on the managers directly to make a refresh due or not due. They then wait for the records
 * that result, or check that none arrived.
 */
package sdk

import android.app.Activity
import app.session.tasks.ActivityTimerTask
import collector.CollectorServer
import com.perimeterx.mobile_sdk.session.PXSessionManager
import com.perimeterx.mobile_sdk.session.PXSessionsManager
import core.PxSdk
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.SessionField
import user.UserData

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var collector: CollectorServer
    private lateinit var first: PXSessionManager
    private lateinit var second: PXSessionManager

    @Before
    fun start() {
        collector = CollectorServer.start(0)
        PxSdk.start(RuntimeEnvironment.getApplication(), listOf("APP-1", "APP-2"), "http://127.0.0.1:${collector.port()}")
        // Managers come back in the order of the app ids passed to start: first is APP-1.
        first = PXSessionsManager.getSessionManagers()[0]
        second = PXSessionsManager.getSessionManagers()[1]
        waitUntil { first.sessionInfo.state != 0 && second.sessionInfo.state != 0 }
    }

    @After
    fun stop() = collector.stop()

    /**
     * Token refresh records of one cause, picked by their event field.
     */
    private fun refreshes(event: String) = collector.records("token_refresh").filter { it.get("event").asString == event }

    @Test
    fun startGivesEachAppIdASessionWhoseTokenIsInItsHeaders() {
        val starts = collector.records("session_start")
        // One session_start per app id; the order of arrival is not fixed, hence the sort.
        assertEquals(listOf("APP-1", "APP-2"), starts.map { it.get("appId").asString }.sorted())
        for (manager in listOf(first, second)) {
            // Each manager's header holds its own token, and its uuid is the sessionId in a
            // session_start record.
            assertEquals(manager.sessionData!!.token, manager.headers[PXSessionManager.TOKEN_HEADER])
            assertTrue(starts.any { it.get("sessionId").asString == manager.uuid })
        }
        assertTrue(PxSdk.instance!!.isProtected())
    }

    @Test
    fun activityTimerRefreshesTokensOnlyOnceDue() {
        val token = first.sessionData!!.token
        // The last run is set one minute short of the refresh interval, so this run must not
        // refresh.
        PXSessionsManager.lastActivityTimerMillis = System.currentTimeMillis() - PXSessionsManager.TOKEN_REFRESH_INTERVAL_MS + 60_000
        ActivityTimerTask().run()
        // Gives a wrong refresh time to happen before the token is compared.
        Thread.sleep(500)
        assertEquals(token, first.sessionData!!.token)

        // One millisecond past the interval: both managers refresh with TOKEN_SCHEDULED_UPDATE,
        // and first's header takes the new token.
        PXSessionsManager.lastActivityTimerMillis = System.currentTimeMillis() - PXSessionsManager.TOKEN_REFRESH_INTERVAL_MS - 1
        ActivityTimerTask().run()
        waitUntil { refreshes("TOKEN_SCHEDULED_UPDATE").size == 2 && first.headers[PXSessionManager.TOKEN_HEADER] != token }
        assertEquals(first.sessionData!!.token, first.headers[PXSessionManager.TOKEN_HEADER])
    }

    @Test
    fun backgroundAndReturn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Stopping the only activity sends APP_WENT_TO_BACKGROUND once per app id and gives each
        // session a background task.
        activity.stop()
        waitUntil { collector.records("event").count { it.get("event").asString == "APP_WENT_TO_BACKGROUND" } == 2 }
        assertTrue(first.sessionInfo.backgroundTask != null)

        // more than a minute away refreshes the token, and the background fields are cleared after
        first.sessionInfo.backgroundTimeMillis = System.currentTimeMillis() - 60_001
        // 60 001 ms is one millisecond over the minute, for both managers.
        second.sessionInfo.backgroundTimeMillis = System.currentTimeMillis() - 60_001
        activity.restart()
        // The wait needs two return refreshes, one per app id, and both background tasks gone.
        waitUntil { refreshes("APP_RETURNS_FROM_BACKGROUND").size == 2 && listOf(first, second).all { it.sessionInfo.backgroundTask == null } }
        assertEquals(0L, first.sessionInfo.backgroundTimeMillis)

        // a minute at most does not
        activity.stop()
        waitUntil { first.sessionInfo.backgroundTask != null && second.sessionInfo.backgroundTask != null }
        // 58 s back is under the minute, so first returns without a refresh and the count stays at
        // 2.
        first.sessionInfo.backgroundTimeMillis = System.currentTimeMillis() - 60_000 + 2_000
        // State 0 on second makes the return start a new session for APP-2, seen as its second
        // session_start, and afterwards its state is 1.
        second.sessionInfo.state = 0
        activity.restart()
        // with no session, a new one starts
        waitUntil { collector.records("session_start").count { it.get("appId").asString == "APP-2" } == 2 }
        waitUntil { first.sessionInfo.backgroundTask == null }
        assertEquals(2, refreshes("APP_RETURNS_FROM_BACKGROUND").size)
        assertEquals(1, second.sessionInfo.state)
    }

    @Test
    fun outgoingUrlsGoInOneBatchWithTheUserIdOrStayQueued() {
        runBlocking {
            // Only first gets a user, so second's URL has no user id to go with.
            first.newUser(UserData("user-1", null, null))
            first.registerOutgoingUrl("https://example.com/a")
            first.registerOutgoingUrl("https://example.com/b")
            second.registerOutgoingUrl("https://example.com/c")
        }
        // Waits for the batch, and for second's timer to end without sending.
        waitUntil { collector.records("app_info").any { it.has("urls") } && second.outgoingUrlTimer == null }
        // Extra time so that a late second batch would show up in the count.
        Thread.sleep(300)
        val batches = collector.records("app_info").filter { it.has("urls") }
        assertEquals(1, batches.size)
        assertEquals("APP-1", batches[0].get("appId").asString)
        assertEquals("user-1", batches[0].get("userId").asString)
        assertEquals(listOf("https://example.com/a", "https://example.com/b"), batches[0].getAsJsonArray("urls").map { it.asString })
        // Without a user id, second keeps its URL pending.
        assertEquals(arrayListOf("https://example.com/c"), second.pendingUrls)
    }

    @Test
    fun aFailedActivitySendStaysInsideTheSdk() {
        val uncaught = ArrayList<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Collects anything that escapes to a thread, such as an error from the failed send.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            runBlocking {
                first.newUser(UserData("user-1", null, null))
                first.registerOutgoingUrl("https://example.com/a")
            }
            // Stopping the collector makes the queued app_info send fail.
            collector.stop()
            // The failed batch is dropped: the timer ends and nothing stays pending.
            waitUntil { first.outgoingUrlTimer == null && first.pendingUrls.isEmpty() }
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }

        // A second start brings a new collector and new managers; a single app_info record for
        // user-2 shows that sending still works after the failure.
        start()
        runBlocking { first.newUser(UserData("user-2", null, null)) }
        assertEquals("user-2", collector.records("app_info").single().get("userId").asString)
    }

    @Test
    fun usersParametersAndRequestedRefreshReachTheCollector() {
        runBlocking {
            first.newUser(UserData("user-1", null, null))
            first.setCustomParameters(hashMapOf("custom_param1" to "one"))
            first.setAdditionalData(hashMapOf("plan" to "gold"))
            first.updateUser(UserData("user-2", null, null))
            // No wait follows: each suspend call returns after its record has reached the
            // collector.
            first.refreshToken()
        }
        val users = collector.records("app_info")
        // Only newUser and updateUser produce app_info records, in the order they were called.
        assertEquals(listOf("user-1", "user-2"), users.map { it.get("userId").asString })
        // Parameters and additional data set after user-1 appear only in user-2's record.
        assertEquals(0, users[0].getAsJsonObject("customParameters").size())
        assertEquals("one", users[1].getAsJsonObject("customParameters").get("custom_param1").asString)
        assertEquals("gold", users[1].getAsJsonObject("additionalData").get("plan").asString)
        // updateUser stores the new user id in SessionStorage.
        assertEquals("user-2", first.storage.get(SessionField.USER_ID, null))
        // refreshToken sends exactly one TOKEN_REQUESTED_UPDATE refresh.
        assertEquals(1, refreshes("TOKEN_REQUESTED_UPDATE").size)
    }
}
