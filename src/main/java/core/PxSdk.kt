/*
 * Entry point that connects every part in start. It initialises Components, builds one
 * PXSessionManager per app id and installs them in PXSessionsManager. It then plugs
 * PXSessionsManager and a ChallengeSolver into ChallengeInterceptor and the touch tracker, and
 * registers AppStateObserver. Session starts for each app id are launched in parallel on a
 * background scope. A daemon Timer runs ActivityTimerTask every minute after a one-minute delay.
 * instance holds the most recently started SDK.
 */
package core

import android.app.Application
import app.intercept.ChallengeSolver
import app.session.tasks.ActivityTimerTask
import app.session.tasks.StartSessionCoroutine
import app.session.tasks.UpdateHeadersCoroutine
import com.ixlera.sdk.Components
import com.perimeterx.mobile_sdk.session.PXSessionManager
import com.perimeterx.mobile_sdk.session.PXSessionsManager
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import requests.interceptor.ChallengeInterceptor
import touch.ActivityStateTracker
import touch.registerAppIds

/**
 * The SDK. An app starts it once from its Application with its app ids and the collector's
 * address; session is the first app id's.
 */
class PxSdk private constructor(val mode: BotMode, val session: PXSessionManager) {

    /** Whether the session has a token from the collector. */
    fun isProtected(): Boolean = session.sessionInfo.state != 0

    /** Puts the current tokens into every session's headers again. */
    fun resume() {
        CoroutineScope(Dispatchers.Default).launch {
            UpdateHeadersCoroutine()()
        }
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: PxSdk? = null
            private set

        @JvmStatic
        @JvmOverloads
        fun start(application: Application, appIds: List<String>, collectorUrl: String, mode: BotMode = BotMode.BOT_DEFENDER): PxSdk {
            Components.init(application)
            val sessionManagers = appIds.map { PXSessionManager(it, collectorUrl, application) }
            // Clearing first means a second start replaces the sessions instead of adding to them.
            PXSessionsManager.sessionManagers.clear()
            PXSessionsManager.sessionManagers.addAll(sessionManagers)
            // Starts the refresh clock now, so shouldNotify first turns true five minutes after
            // start.
            PXSessionsManager.lastActivityTimerMillis = System.currentTimeMillis()
            // appIds must not be empty: first throws NoSuchElementException for an empty list.
            val sdk = PxSdk(mode, sessionManagers.first())
            instance = sdk
            ChallengeInterceptor.handler = PXSessionsManager
            ChallengeInterceptor.client = ChallengeSolver(application, sdk.session)
            ActivityStateTracker.listener = PXSessionsManager
            ActivityStateTracker.register(application)
            application.registerActivityLifecycleCallbacks(AppStateObserver(sessionManagers))
            CoroutineScope(Dispatchers.Default).launch {
                // App ids are registered before any session start is launched, because both happen
                // in order inside the same coroutine.
                registerAppIds(ArrayList(appIds))
                sessionManagers.forEach { sessionManager ->
                    launch {
                        try {
                            StartSessionCoroutine(sessionManager)
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            // Timer(true) runs on a daemon thread, so the timer does not keep the process's JVM
            // alive.
            Timer(true).schedule(ActivityTimerTask(), PXSessionsManager.ACTIVITY_TIMER_PERIOD_MS, PXSessionsManager.ACTIVITY_TIMER_PERIOD_MS)
            return sdk
        }
    }
}
