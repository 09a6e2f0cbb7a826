/*
 * Blocks the timer thread only until the expiry coroutine clears the timer and launches the
 * request.
 */
package app.session.tasks

import com.perimeterx.mobile_sdk.session.PXSessionManager
import java.util.TimerTask
import kotlinx.coroutines.runBlocking

internal class OutgoingTimerTask(private val sessionManager: PXSessionManager) : TimerTask() {

    override fun run() {
        runBlocking { OutgoingTimerExpiryCoroutine(sessionManager) }
    }
}
