/*
 * Replaces the saved custom parameters with the given map while holding the session mutex, like
 * the timer tasks.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import kotlinx.coroutines.sync.withLock

internal suspend fun SetCustomParametersCoroutine(
    sessionManager: PXSessionManager,
    customParameters: HashMap<String, String>
) =
    sessionManager.mutex.withLock {
        sessionManager.savedManager.customParameters = customParameters
    }
