/*
 * Set of views marked to be skipped, held weakly and matched by View's equality, which is
 * identity.
 */
package core

import android.view.View
import java.util.Collections
import java.util.WeakHashMap

/**
 * The views that the app marked as ignored.
 */
class ViewFilter {
    /**
     * Weak keys drop a view once nothing else references it, so marking a view never keeps it
     * alive; the synchronized wrapper covers each add and contains call.
     */
    private val ignoredViews: MutableSet<View> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    fun ignore(view: View) {
        ignoredViews.add(view)
    }

    fun isIgnored(view: View): Boolean = ignoredViews.contains(view)
}
