/*
 * Turns a challenge named by the collector into a suspended wait for the user's answer.
 * solveChallenge starts ChallengeActivity and parks every caller on one shared
 * CompletableDeferred. send completes it with whether the stage was SOLVED and closes the screen,
 * and onChallengeClosed completes it with false when the user leaves. Each new challenge gets a
 * fresh ChallengeState on the session, which send marks solved.
 */
package app.intercept

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.perimeterx.mobile_sdk.session.PXSessionManager
import com.perimeterx.mobile_sdk.session.PXSessionsManager
import core.ChallengeState
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import requests.interceptor.ChallengeClient

/**
 * Presents a challenge in ChallengeActivity and waits for the user: solved gives true, cancelled
 * or leaving the page false. Every intercepted URL is registered as an outgoing URL.
 */
class ChallengeSolver(private val context: Context, private val session: PXSessionManager) : ChallengeClient, EventSink {

    /**
     * The interceptor reads cookies and session data from PXSessionsManager and reports back to
     * this solver as its listener.
     */
    val interceptor = WebViewInterceptor().also {
        it.cookieStore = PXSessionsManager
        it.listener = this
    }

    @Volatile
    var activity: Activity? = null

    @Volatile
    private var result: CompletableDeferred<Boolean>? = null

    override suspend fun solveChallenge(url: URL, challenge: String): Boolean {
        // A request blocked while a challenge is shown waits for that challenge's answer.
        val pending = synchronized(this) {
            // An active deferred means a challenge is already on screen, so later callers share
            // its answer instead of opening a second page. A completed or absent one starts a new
            // challenge. The synchronized block makes the check and the start one step.
            result?.takeIf { it.isActive } ?: CompletableDeferred<Boolean>().also {
                result = it
                session.challengeState = ChallengeState()
                // The context is the Application when PxSdk.start creates this solver, and
                // starting an Activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(
                    Intent(context, ChallengeActivity::class.java)
                        .putExtra(ChallengeActivity.EXTRA_CHALLENGE_URL, challenge)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        // Suspends without blocking a thread until send or onChallengeClosed completes the
        // deferred.
        return pending.await()
    }

    override fun send(event: ChallengeEvent) {
        // Any other stage, such as CANCELLED, answers false.
        val solved = event.stage == ChallengeStage.SOLVED
        if (solved) {
            session.challengeState?.solved = true
        }
        // complete has no effect on a deferred that is already completed, so a later event cannot
        // change an answer already given.
        result?.complete(solved)
        // finish must run on the UI thread, while send can be reached from the JavaScript bridge's
        // thread.
        activity?.let { it.runOnUiThread { it.finish() } }
        activity = null
    }

    /** The challenge page [closed] was left for good; its challenge, if unanswered, counts as cancelled. */
    fun onChallengeClosed(closed: Activity) {
        // Ignores a destroyed screen the solver no longer points at, so it cannot cancel a newer
        // challenge.
        if (activity !== closed) return
        activity = null
        result?.complete(false)
    }

    override fun onRequestIntercepted(url: URL) {
        // Registers on a background coroutine so the intercepting thread does not wait for the
        // session's work.
        CoroutineScope(Dispatchers.Default).launch {
            session.registerOutgoingUrl(url.toString())
        }
    }
}
