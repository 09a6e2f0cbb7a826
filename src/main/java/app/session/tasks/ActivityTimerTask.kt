/*
 * Runs on a timer thread: it checks under a shared mutex whether a notification is due and, if so,
 * records the activity time. It then launches one background coroutine per session manager to
 * request a scheduled token refresh.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionsManager
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import events.SessionEventType

class ActivityTimerTask : TimerTask(){
    override fun run() {
        var shouldNotify = false
        // runBlocking holds the timer thread until the lock is free, so the due-check and the
        // timestamp write happen as one step with respect to other holders of activityTimerMutex.
        runBlocking {
            PXSessionsManager.activityTimerMutex.withLock {
                val date = System.currentTimeMillis()
                shouldNotify = PXSessionsManager.shouldNotify(date)
                if (shouldNotify) {
                    PXSessionsManager.lastActivityTimerMillis = date
                }
            }
        }
        if (!shouldNotify) return

        // Refreshes are launched without waiting and their exceptions are swallowed, so one
        // failing manager does not stop the others or the timer.
        PXSessionsManager.getSessionManagers().forEach { sessionManager ->
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    sessionManager.requestTokenRefresh(SessionEventType.TOKEN_SCHEDULED_UPDATE)
                } catch (e: Exception) {
                }
            }
        }
    }
}
