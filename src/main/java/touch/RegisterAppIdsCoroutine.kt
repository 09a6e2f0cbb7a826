/*
 * Adds an empty touch list for each new app id, while ids already present keep their stored
 * points.
 */
package touch

import kotlinx.coroutines.sync.withLock

internal suspend fun registerAppIds(appIds: ArrayList<String>) {
	ActivityStateTracker.mutex.withLock {
		appIds.forEach { appId ->
			if (!ActivityStateTracker.stateHolder.touches.keys.contains(appId)) {
				ActivityStateTracker.stateHolder.touches[appId] = arrayListOf()
			}
		}
	}
}
