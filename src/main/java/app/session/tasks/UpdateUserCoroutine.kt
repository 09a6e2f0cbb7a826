/*
 * Suspending wrapper that sends app info activity for the given user through one session manager
 * when invoked.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import user.UserData

internal class UpdateUserCoroutine(
    private val sessionManager: PXSessionManager,
    private val user: UserData
) {

    suspend operator fun invoke() {
        sessionManager.sendAppInfoActivity(user)
    }
}
