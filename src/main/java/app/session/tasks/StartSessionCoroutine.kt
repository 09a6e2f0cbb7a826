/*
 * Delegates to runSessionStart, taking no mutex itself.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager

internal suspend fun StartSessionCoroutine(sessionManager: PXSessionManager) = sessionManager.runSessionStart()
