/*
 * Moves every stored point for appId into collector and empties its list; returns null if appId
 * was never registered.
 */
package touch

import kotlinx.coroutines.sync.withLock

internal suspend fun pullTouches(appId: String, collector: ArrayList<TouchPoint>): Unit? {
	return ActivityStateTracker.mutex.withLock {
		ActivityStateTracker.stateHolder.touches[appId]?.let {
			collector.addAll(it)
			ActivityStateTracker.stateHolder.touches[appId] = arrayListOf()
		}
	}
}
