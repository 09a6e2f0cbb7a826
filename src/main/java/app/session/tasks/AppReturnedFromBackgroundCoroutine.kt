/*
 * Handles one session manager's return to the foreground. If its state is 0, it starts a new
 * session; otherwise, if a background task is recorded, it refreshes the token once more than a
 * minute has passed.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import java.util.Date
import kotlin.time.Duration.Companion.minutes
import events.SessionEventType

internal class AppReturnedFromBackgroundCoroutine(private val sessionManager: PXSessionManager) {

    companion object {
        private val oneMinuteMS = 1.minutes.inWholeMilliseconds
    }

    suspend operator fun invoke() {
        val sessionInfo = sessionManager.sessionInfo
        if (sessionInfo.state == 0) {
            sessionManager.startNewSession()
        } else if (sessionInfo.backgroundTask != null) {
            try {
                val inOneMinute = sessionInfo.backgroundTimeMillis + oneMinuteMS
                // For example, with backgroundTimeMillis 100000 and now 161000, the check is
                // 160000 < 161000, so a refresh is requested; at exactly 160000 it is not.
                val shouldRefreshToken = inOneMinute < Date().time

                if (shouldRefreshToken) {
                    sessionManager.requestTokenRefresh(SessionEventType.APP_RETURNS_FROM_BACKGROUND)
                }
            } catch (e: Exception) {
            }
        }
    }
}
