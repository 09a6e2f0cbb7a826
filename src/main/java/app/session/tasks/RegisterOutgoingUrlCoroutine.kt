/*
 * Queues a URL in the session manager's pendingUrls under its mutex and returns the result of add.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import kotlinx.coroutines.sync.withLock

internal class RegisterOutgoingUrlCoroutine(
    private val sessionManager: PXSessionManager,
    private val url: String,
) {

    /**
     * The lock keeps this add from interleaving with the copy-and-clear done when pending URLs are
     * sent.
     */
    suspend operator fun invoke(): Boolean =
        sessionManager.mutex.withLock {
            sessionManager.pendingUrls.add(url)
        }
}
