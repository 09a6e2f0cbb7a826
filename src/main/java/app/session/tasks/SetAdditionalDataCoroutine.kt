/*
 * Replaces the saved additional data with the given map while holding the session mutex, like the
 * timer tasks.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import kotlinx.coroutines.sync.withLock

internal suspend fun SetAdditionalDataCoroutine(
    sessionManager: PXSessionManager,
    additionalData: HashMap<String, String>
) =
    sessionManager.mutex.withLock {
        sessionManager.savedManager.additionalData = additionalData
    }
