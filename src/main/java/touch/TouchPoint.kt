package touch

/**
 * A touch-down at (x, y), time in milliseconds since the session's start.
 */
data class TouchPoint(val x: Int, val y: Int, val time: Int)
