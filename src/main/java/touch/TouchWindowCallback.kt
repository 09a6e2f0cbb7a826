/*
 * Wraps an activity window's Window.Callback, forwarding every call to delegate and changing no
 * results. Only dispatchTouchEvent adds behavior: each ACTION_DOWN is copied and handed to
 * handleTouchData on a background coroutine before the event goes on to the delegate.
 */
package touch

import android.view.ActionMode
import android.view.KeyEvent
import android.view.KeyboardShortcutGroup
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * delegate is public so that onActivityStopped can restore it on the window.
 */
class TouchWindowCallback(val delegate: Window.Callback) : Window.Callback {

  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    // Only the first finger down of each gesture is sampled; moves, ups and extra pointers are not
    // recorded.
    if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
      try {
        // A copy is needed because the framework may recycle ev after dispatch returns, before the
        // coroutine reads it.
        val touches = MotionEvent.obtain(ev)
        // A new scope on Dispatchers.Default keeps mutex waits and list work off the UI thread,
        // and exceptions here are caught so the delegate call still happens.
        CoroutineScope(Dispatchers.Default).launch {
          handleTouchData(touches)
        }
      } catch (_: Exception) {}
    }
    // The delegate's answer is returned unchanged, so the app's own touch handling is unaffected.
    return delegate.dispatchTouchEvent(ev)
  }

  override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {
    return delegate.dispatchKeyShortcutEvent(event)
  }

  /**
   * Key events are passed through without being recorded.
   */
  override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
    return delegate.dispatchKeyEvent(event)
  }

  override fun onSearchRequested(): Boolean {
    return delegate.onSearchRequested()
  }

  override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {
    return delegate.onSearchRequested(searchEvent)
  }

  override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {
    return delegate.onWindowStartingActionMode(callback)
  }

  override fun onWindowStartingActionMode(
    callback: ActionMode.Callback?,
    type: Int
  ): ActionMode? {
    return delegate.onWindowStartingActionMode(callback, type)
  }

  override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
    delegate.onWindowAttributesChanged(attrs)
  }

  override fun onAttachedToWindow() {
    delegate.onAttachedToWindow()
  }

  override fun onContentChanged() {
    delegate.onContentChanged()
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    delegate.onWindowFocusChanged(hasFocus)
  }

  override fun onDetachedFromWindow() {
    delegate.onDetachedFromWindow()
  }

  override fun onProvideKeyboardShortcuts(
    data: MutableList<KeyboardShortcutGroup>?,
    menu: Menu?,
    deviceId: Int
  ) {
    delegate.onProvideKeyboardShortcuts(data, menu, deviceId)
  }

  /**
   * Trackball and generic motion events are forwarded but not sampled.
   */
  override fun dispatchTrackballEvent(ev: MotionEvent?): Boolean {
    return delegate.dispatchTrackballEvent(ev)
  }

  override fun dispatchGenericMotionEvent(ev: MotionEvent?): Boolean {
    return delegate.dispatchGenericMotionEvent(ev)
  }

  override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {
    return delegate.dispatchPopulateAccessibilityEvent(event)
  }

  override fun onPanelClosed(featureId: Int, menu: Menu) {
    delegate.onPanelClosed(featureId, menu)
  }

  override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
    return delegate.onCreatePanelMenu(featureId, menu)
  }

  override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {
    return delegate.onMenuOpened(featureId, menu)
  }

  override fun onCreatePanelView(featureId: Int): View? {
    return delegate.onCreatePanelView(featureId)
  }

  override fun onPointerCaptureChanged(hasCapture: Boolean) {
    delegate.onPointerCaptureChanged(hasCapture)
  }

  override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
    return delegate.onPreparePanel(featureId, view, menu)
  }

  override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {
    return delegate.onMenuItemSelected(featureId, item)
  }

  override fun onActionModeFinished(mode: ActionMode?) {
    delegate.onActionModeFinished(mode)
  }

  /**
   * Like the other lifecycle and menu callbacks, action mode events only pass through.
   */
  override fun onActionModeStarted(mode: ActionMode?) {
    delegate.onActionModeStarted(mode)
  }
}
