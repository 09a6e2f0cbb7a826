/*
 * Drains the session manager's pending URLs and sends them as app info activity for the stored
 * user id, using fallbackUserId as the storage default.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import kotlinx.coroutines.sync.withLock
import storage.SessionField
import user.UserData

internal class SendOutgoingUrlRequestCoroutine(private val sessionManager: PXSessionManager) {
    suspend operator fun invoke() {
        // A null or empty user id returns before touching the queue, so pending URLs wait for a
        // later call.
        val userId = sessionManager.storage.get(SessionField.USER_ID, sessionManager.sessionInfo.fallbackUserId)
            ?.takeIf { it.isNotEmpty() }
            ?: return

        val urlList = arrayListOf<String>()
        // Copying and clearing under one lock means a concurrently registered URL lands either in
        // this batch or in the next one.
        sessionManager.mutex.withLock {
            for (url in sessionManager.pendingUrls) {
                urlList.add(url)
            }
            sessionManager.pendingUrls.clear()
        }

        if (urlList.isNotEmpty()) {
            val user = UserData(userId, null, urlList)
            sessionManager.sendAppInfoActivity(user)
        }
    }
}
