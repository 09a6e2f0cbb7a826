/*
 * Forwards the data to updateSessionData without taking the session manager's mutex here.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import data.SessionData

internal suspend fun SessionDataUpdateCoroutine(
    sessionManager: PXSessionManager,
    data: SessionData
) = sessionManager.updateSessionData(data)
