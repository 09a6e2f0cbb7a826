/*
 * Suspending wrapper that sends the APP_WENT_TO_BACKGROUND event through one session manager when
 * invoked.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import events.SessionEventType

internal class AppWentToBackgroundCoroutine(private val sessionManager: PXSessionManager) {
    suspend operator fun invoke() {
        sessionManager.sendEvent(SessionEventType.APP_WENT_TO_BACKGROUND)
    }
}
