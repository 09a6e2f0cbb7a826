/*
 * Takes a challenge stage event; ChallengeSolver implements it to answer a waiting challenge.
 */
package app.intercept

interface EventSink {
    fun send(event: ChallengeEvent)
}
