/*
 * Requests a token refresh for the given event on one session manager and discards any exception,
 * so the calling coroutine continues.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import events.SessionEventType

internal class RefreshTokenCoroutine(
    private val sessionManager: PXSessionManager,
    private val event: SessionEventType
) {

    suspend operator fun invoke() {
        try {
            sessionManager.requestTokenRefresh(event)
        } catch (e: Exception) {
        }
    }
}
