/*
 * Suspending wrapper that, when invoked, sends app info activity for the supplied user through one
 * session manager.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import user.UserData

internal class NewUserCoroutine(
    private val sessionManager: PXSessionManager,
    private val user: UserData
) {

    suspend operator fun invoke() {
        sessionManager.sendAppInfoActivity(user)
    }
}
