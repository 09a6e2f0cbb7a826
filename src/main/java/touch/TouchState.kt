/*
 * Four recording states, running from idle without a touch to capacity full.
 */
package touch

/**
 * Recording states; transitionTo relies on this declaration order.
 */
enum class TouchState {
  IDLE_WITHOUT_TOUCH,
  RECEIVED_FIRST_TOUCH,
  WAITING_FOR_TOUCHES,
  CAPACITY_IS_FULL
}
