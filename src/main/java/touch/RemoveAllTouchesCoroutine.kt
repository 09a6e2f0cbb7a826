/*
 * Empties every app id's touch list under the mutex while keeping the ids registered.
 */
package touch

import kotlinx.coroutines.sync.withLock

internal suspend fun removeAllTouches() {
	ActivityStateTracker.mutex.withLock {
		ActivityStateTracker.stateHolder.touches.keys.forEach { appId ->
			ActivityStateTracker.stateHolder.touches[appId] = arrayListOf()
		}
	}
}
