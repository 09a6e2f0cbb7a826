/*
 * Carries the challenge stage handed to an EventSink.
 */
package app.intercept

class ChallengeEvent(@JvmField val stage: ChallengeStage)
