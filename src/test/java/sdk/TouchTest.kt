/*
 * Robolectric tests of touch recording: the window callback wrapper on started activities, the
 * per-app-id touch buffers in ActivityStateTracker's StateHolder, and the listener calls that send
 * buffered touches to the collector. Each test starts with a fresh StateHolder and with the SDK
 * started for APP-1 and APP-2. Dispatched touch events fill the buffers, while listener callbacks
 * run on the main looper and empty them. For that reason, some waits keep the looper idle so the
 * buffers can be checked first.
 */
package sdk

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.Window
import collector.CollectorServer
import com.perimeterx.mobile_sdk.session.PXSessionsManager
import core.PxSdk
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import touch.ActivityStateTracker
import touch.StateHolder
import touch.TouchPoint
import touch.TouchStateListener
import touch.TouchWindowCallback
import touch.pullTouches
import touch.registerAppIds

@RunWith(RobolectricTestRunner::class)
class TouchTest {
    private lateinit var collector: CollectorServer

    @Before
    fun start() {
        // Set before the SDK starts, so no touches or state carry over from an earlier test.
        ActivityStateTracker.stateHolder = StateHolder()
        collector = CollectorServer.start(0)
        PxSdk.start(RuntimeEnvironment.getApplication(), listOf("APP-1", "APP-2"), "http://127.0.0.1:${collector.port()}")
        waitUntil { PXSessionsManager.getSessionManagers().all { it.sessionInfo.state != 0 } }
    }

    @After
    fun stop() = collector.stop()

    /**
     * Throws if the app id has no buffer.
     */
    private fun buffer(appId: String) = ActivityStateTracker.stateHolder.touches[appId]!!

    /**
     * Down time and event time are 0; only the action and the position matter here.
     */
    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    /** Waits without running the main looper, so that the listener does not empty the buffers. */
    private fun waitForLast(x: Int, y: Int) =
        waitUntil(runMainLooper = false) { buffer("APP-2").lastOrNull()?.let { it.x == x && it.y == y } == true }

    @Test
    fun windowCallbackIsWrappedWhileStartedAndForwardsEveryCall() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val window = controller.get().window
        // While the activity is started, its window callback is the wrapper, whose delegate is the
        // activity.
        val callback = window.callback as TouchWindowCallback
        assertSame(controller.get(), callback.delegate)
        controller.stop()
        // Stopping puts the activity back as the callback.
        assertSame(controller.get(), window.callback)

        controller.restart()
        val other = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
            method.invoke(window.callback, *(args ?: arrayOf()))
        } as Window.Callback
        window.callback = other
        controller.stop()
        // If another callback has replaced the wrapper, stopping leaves that replacement in place.
        assertSame(other, window.callback)

        val called = mutableListOf<String>()
        // Records each method name it receives and returns true for boolean methods, so the
        // wrapper's forwarding can be checked.
        val original = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, _ ->
            called.add(method.name)
            if (method.returnType == Boolean::class.javaPrimitiveType) true else null
        } as Window.Callback
        val wrapper = TouchWindowCallback(original)
        for (method in Window.Callback::class.java.methods) {
            // Placeholder arguments only need to let the call reach the wrapped callback.
            val args = method.parameterTypes.map { type ->
                when {
                    type == Int::class.javaPrimitiveType -> 0
                    type == Boolean::class.javaPrimitiveType -> false
                    type.isInterface -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, _, _ -> null }
                    else -> null
                }
            }
            method.invoke(wrapper, *args.toTypedArray())
            assertEquals(method.name, called.last())
        }
    }

    @Test
    fun touchDownsAreRecordedForEveryAppIdAndReachTheCollector() {
        val threads = mutableListOf<Pair<String, Thread>>()
        // Records which callbacks fire and on which thread, then forwards to PXSessionsManager, so
        // touches are still sent.
        ActivityStateTracker.listener = object : TouchStateListener {
            override fun onFirstTouch(tracker: ActivityStateTracker) {
                threads.add("first" to Thread.currentThread())
                PXSessionsManager.onFirstTouch(tracker)
            }

            override fun onWaitingForTouches(tracker: ActivityStateTracker) = PXSessionsManager.onWaitingForTouches(tracker)

            override fun onCapacityFull(tracker: ActivityStateTracker) {
                threads.add("full" to Thread.currentThread())
                PXSessionsManager.onCapacityFull(tracker)
            }
        }
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        val sessionStart = PXSessionsManager.sessionStartDate!!.time

        // Coordinates are truncated: 10.2 and 20.9 give (10, 20).
        window.callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10.2f, 20.9f))
        waitForLast(10, 20)
        window.callback.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30f, 30f))
        window.callback.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 40f, 40f))
        window.callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10.8f, 20.1f))
        // A move, an up and a second down must add no touch; this pause gives them time to show up
        // if they did.
        Thread.sleep(300)
        assertEquals(1, buffer("APP-2").size)
        val touch = buffer("APP-1").single()
        // The time is counted from the session start, so it lies between 0 and the time elapsed
        // since then.
        assertTrue(touch.time in 0..(System.currentTimeMillis() - sessionStart))

        // With (10, 20) and then 101 to 111, twelve downs in all, the buffer keeps the last ten,
        // so x runs from 102 to 111.
        for (i in 1..11) {
            window.callback.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100f + i, 200f))
            waitForLast(100 + i, 200)
        }
        assertEquals((2..11).map { 100 + it }, buffer("APP-1").map { it.x })
        // No listener call has run yet, because the main looper stayed idle during the waits.
        assertTrue(threads.isEmpty())

        // This wait runs the main looper, so the first-touch and capacity-full callbacks fire on
        // its thread, and each app id sends its touches.
        waitUntil { collector.records("touches").size == 2 }
        assertEquals(listOf("first", "full"), threads.map { it.first })
        assertTrue(threads.all { it.second == Looper.getMainLooper().thread })
        for (sent in collector.records("touches")) {
            // Each sent batch holds the ten buffered x values.
            assertEquals((2..11).map { 100 + it }, sent.getAsJsonArray("touches").map { it.asJsonObject.get("x").asInt })
        }
        assertTrue(ActivityStateTracker.stateHolder.touches.values.all { it.isEmpty() })
    }

    @Test
    fun buffersArePulledKeptOnRegisterAndEmptiedByANewSession() = runBlocking {
        buffer("APP-1").add(TouchPoint(1, 2, 3))
        buffer("APP-2").add(TouchPoint(4, 5, 6))
        val pulled = ArrayList<TouchPoint>()
        // The buffer's points move into the list, and the buffer is left empty.
        pullTouches("APP-1", pulled)
        assertEquals(listOf(TouchPoint(1, 2, 3)), pulled)
        assertTrue(buffer("APP-1").isEmpty())
        // An unknown app id returns null and adds nothing.
        assertEquals(null, pullTouches("NEVER", pulled))
        assertEquals(1, pulled.size)

        // Registering keeps existing buffers, so APP-2's touch survives, and it adds a buffer for
        // APP-3.
        registerAppIds(arrayListOf("APP-2", "APP-3"))
        assertEquals(listOf(TouchPoint(4, 5, 6)), buffer("APP-2"))
        // A new session empties every buffer but keeps every key.
        PXSessionsManager.getSessionManagers()[0].startNewSession()
        assertEquals(setOf("APP-1", "APP-2", "APP-3"), ActivityStateTracker.stateHolder.touches.keys)
        assertTrue(ActivityStateTracker.stateHolder.touches.values.all { it.isEmpty() })
    }
}
