package app.session.tasks

import android.os.Handler
import android.os.Looper
import com.perimeterx.mobile_sdk.session.PXSessionManager
import java.util.Timer
import kotlinx.coroutines.sync.withLock

internal suspend fun OutgoingTimerCoroutine(sessionManager: PXSessionManager) {

    sessionManager.mutex.withLock {

        // Only one outgoing URL request timer may be pending at a time
        if (sessionManager.outgoingUrlTimer == null) {

            try {

                val timer = Timer()

                // Stored before the task is scheduled, so a repeated call sees a pending timer and
                // does not create another.
                sessionManager.outgoingUrlTimer = timer

                // The timer is scheduled from the main thread and fires once after 5 seconds
                Handler(Looper.getMainLooper()).post {

                    timer.schedule(OutgoingTimerTask(sessionManager), 5000)
                }
            } catch (e: Exception) {
            }
        }
    }
}
