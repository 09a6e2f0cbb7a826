/*
 * Tracks touch-collection state for the process and hooks each started activity's window so that
 * touches reach handleTouchData. After register, onActivityStarted installs a TouchWindowCallback
 * and onActivityStopped removes it. Touch points live in stateHolder.touches, keyed by app id and
 * guarded by mutex. stateHolder.state moves through TouchState via transitionTo, which posts
 * listener callbacks to the main thread. A repeating timer, restarted on each accepted touch,
 * pushes toward IDLE_WITHOUT_TOUCH after 30 seconds without touches.
 */
package touch

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.sync.Mutex

object ActivityStateTracker : Application.ActivityLifecycleCallbacks {

  private var registered = false

  /**
   * This is replaced on each restartTimer call, and stays null until the first touch or when
   * creating the timer fails.
   */
  private var timer: Timer? = null

  var listener: TouchStateListener? = null

  var stateHolder = StateHolder()

  /**
   * Guards stateHolder.touches for the suspend functions; transitionTo locks the object's monitor
   * instead, so this lock does not cover state changes.
   */
  val mutex = Mutex()

  class IdleTimerTask : TimerTask() {
    override fun run() {
      transitionTo(TouchState.IDLE_WITHOUT_TOUCH)
    }
  }

  private const val IDLE_TIMEOUT = 30 * 1000L

  /**
   * Each accepted touch calls this, so the idle task runs only after 30 s without one and then
   * every 30 s; repeat runs do nothing because transitionTo ignores an unchanged state.
   */
  fun restartTimer() {
    try {
      if (timer != null) timer!!.cancel()
    } catch (e: Exception) {
    }
    timer = null
    try {
      timer = Timer()
      timer!!.scheduleAtFixedRate(IdleTimerTask(), IDLE_TIMEOUT, IDLE_TIMEOUT)
    } catch (e: Exception) {
      timer = null
    }
  }

  /** Synchronized, as the idle timer's thread and the touch coroutines both call it. */
  @Synchronized
  fun transitionTo(nextState: TouchState) {
    val hasChanged = stateHolder.state != nextState
    // Apart from WAITING_FOR_TOUCHES, the allowed transitions follow the declaration order of TouchState
    val requiresNotification = hasChanged && (nextState == TouchState.WAITING_FOR_TOUCHES || when (stateHolder.state.ordinal) {
      0 -> true
      1 -> when (nextState.ordinal) {
        0 -> true
        1 -> false
        2, 3 -> true
        else -> throw NoWhenBranchMatchedException()
      }
      2, 3 -> false
      else -> throw NoWhenBranchMatchedException()
    })

    // The state is written only when the transition is accepted, and the posted listener call runs
    // later on the main thread.
    if (requiresNotification) {
      when (nextState.ordinal) {
        1 -> Handler(Looper.getMainLooper()).post {
          notifyFirstTouch()
        }
        2 -> Handler(Looper.getMainLooper()).post {
          notifyWaitingForTouches()
        }
        3 -> Handler(Looper.getMainLooper()).post {
          notifyCapacityFull()
        }
      }
      stateHolder.state = nextState
    }
  }

  private fun notifyFirstTouch() {
    listener?.onFirstTouch(this@ActivityStateTracker)
  }

  private fun notifyWaitingForTouches() {
    listener?.onWaitingForTouches(this@ActivityStateTracker)
  }

  private fun notifyCapacityFull() {
    listener?.onCapacityFull(this@ActivityStateTracker)
  }

  fun register(app: Application) {
    registered = true
    app.registerActivityLifecycleCallbacks(this)
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {
    val originalWindowCallback = activity.window.callback
    activity.window.callback = TouchWindowCallback(originalWindowCallback)
  }

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {
    val currentWindowCallback = activity.window.callback
    if (currentWindowCallback is TouchWindowCallback) {
      activity.window.callback = currentWindowCallback.delegate
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {}
}
