/*
 * Three callbacks for touch-state changes, each given the ActivityStateTracker that reports it.
 */
package touch

/**
 * Told on the main thread when the touch state changes.
 */
interface TouchStateListener {
  fun onFirstTouch(tracker: ActivityStateTracker)

  fun onWaitingForTouches(tracker: ActivityStateTracker)

  fun onCapacityFull(tracker: ActivityStateTracker)
}
