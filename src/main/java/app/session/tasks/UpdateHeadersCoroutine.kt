/*
 * Calls updateHeaders on every registered session manager while holding the shared headersMutex,
 * so concurrent invocations run one full pass at a time.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionsManager
import kotlinx.coroutines.sync.withLock

internal class UpdateHeadersCoroutine() {
    suspend operator fun invoke() {
        PXSessionsManager.headersMutex.withLock {
            PXSessionsManager.sessionManagers.forEach { sessionManager ->
                sessionManager.updateHeaders()
            }
        }
    }
}
