package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

internal suspend fun OutgoingTimerExpiryCoroutine(sessionManager: PXSessionManager) {

    sessionManager.mutex.withLock {
        // Cancelled, so its thread ends, and cleared under the mutex so a later
        // OutgoingTimerCoroutine call can schedule a fresh timer.
        sessionManager.outgoingUrlTimer?.cancel()
        sessionManager.outgoingUrlTimer = null
    }

    // The request is sent in its own scope so the timer thread is not held up
    CoroutineScope(Dispatchers.Default).launch { SendOutgoingUrlRequestCoroutine(sessionManager)() }
}
