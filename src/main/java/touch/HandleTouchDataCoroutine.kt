/*
 * Records a touch-down point for every registered app id, keeps each list to its 10 newest points,
 * and applies at most one state transition after the lock is released.
 */
package touch

import android.view.MotionEvent
import com.perimeterx.mobile_sdk.session.PXSessionsManager
import java.util.Date
import kotlinx.coroutines.sync.withLock

internal suspend fun handleTouchData(event: MotionEvent) {
	var transition: TouchState? = null
	ActivityStateTracker.mutex.withLock {
		ActivityStateTracker.stateHolder.touches.keys.forEach { appId: String ->
			try {
				val currentTouches = ActivityStateTracker.stateHolder.touches[appId]!!

				// Coordinates are truncated to Int, so a point at 12.7 counts as a duplicate of a
				// last point stored as 12.
				val isDuplicate = currentTouches.isNotEmpty() && currentTouches.last().x == event.x.toInt() && currentTouches.last().y == event.y.toInt()

				if (!isDuplicate) {
					val x = event.x.toInt()
					val y = event.y.toInt()
					// Milliseconds since session start; a null start date throws, and the catch
					// skips that app id.
					val time = (Date().time - PXSessionsManager.sessionStartDate!!.time).toInt()
					currentTouches.add(TouchPoint(x, y, time))
					// keep only the 10 most recent touches
					(0 until kotlin.math.max(currentTouches.size - 10, 0)).forEach { _ ->
						currentTouches.removeAt(0)
					}
					ActivityStateTracker.stateHolder.touches[appId] = currentTouches
					ActivityStateTracker.restartTimer()
					if (currentTouches.size == 1) {
						transition = TouchState.RECEIVED_FIRST_TOUCH
					}
					// With 9 points stored, one more gives 10 and CAPACITY_IS_FULL; with 10
					// stored, the trim keeps 10 and the repeat has no effect. The last app id
					// processed decides the transition.
					if (currentTouches.size == 10) {
						transition = TouchState.CAPACITY_IS_FULL
					}
				}
			} catch (e: Exception) {}
		}
	}
	if (transition != null) {
		ActivityStateTracker.transitionTo(transition!!)
	}
}
