/*
 * Receives the stage events that a challenge page reports, delivered by ChallengeActivity.Bridge.
 */
package app.intercept

interface ChallengeListener {
    fun onChallenge(challengeEvent: ChallengeEvent)
}
