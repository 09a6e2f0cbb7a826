/*
 * Plain mutable holder; a new instance starts idle, with no buffers.
 */
package touch

/**
 * The shared touch state and each registered app id's buffer of touches.
 */
class StateHolder {
  var state: TouchState = TouchState.IDLE_WITHOUT_TOUCH

  val touches: HashMap<String, ArrayList<TouchPoint>> = HashMap()
}
