/*
 * Counts started activities to tell when the whole app leaves the foreground and when it returns.
 * When the count falls to 0, each session records the time and runs its went-to-background task,
 * kept in backgroundTask. When the count rises to 1 after that, each session runs its
 * returned-from-background task and then clears the task and time. Lifecycle callbacks arrive on
 * the main thread, which is the only writer of the counter and the flag.
 */
package core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.session.tasks.AppReturnedFromBackgroundCoroutine
import app.session.tasks.AppWentToBackgroundCoroutine
import com.perimeterx.mobile_sdk.session.PXSessionManager
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Sees the app go to the background when its last started Activity stops, and come back when
 * one starts again.
 */
internal class AppStateObserver(private val sessionManagers: List<PXSessionManager>) : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0
    /**
     * Keeps the first launch, when nothing has stopped yet, from counting as a return from the
     * background.
     */
    private var inBackground = false

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
        if (startedActivities == 1 && inBackground) {
            // Each session runs its return task in its own coroutine, so one slow or failing
            // session does not delay the others.
            inBackground = false
            sessionManagers.forEach { sessionManager ->
                CoroutineScope(Dispatchers.Default).launch {
                    try {
                        AppReturnedFromBackgroundCoroutine(sessionManager)()
                    } catch (e: Exception) {
                    } finally {
                        // finally clears the background record whether or not the return task
                        // failed, so the next stop starts fresh.
                        sessionManager.sessionInfo.backgroundTask = null
                        sessionManager.sessionInfo.backgroundTimeMillis = 0
                    }
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Moving from one Activity to another starts the new one before the old one stops, so the
        // count goes 1, 2, 1 and never reaches 0.
        startedActivities--
        if (startedActivities == 0) {
            inBackground = true
            sessionManagers.forEach { sessionManager ->
                sessionManager.sessionInfo.backgroundTimeMillis = Date().time
                // The background job is kept in backgroundTask and not awaited; the return path
                // sets it back to null.
                sessionManager.sessionInfo.backgroundTask = CoroutineScope(Dispatchers.Default).launch {
                    try {
                        AppWentToBackgroundCoroutine(sessionManager)()
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
