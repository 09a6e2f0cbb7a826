/*
 * Per-challenge flags shared across threads; ChallengeSolver creates a fresh one for each new
 * challenge.
 */
package core

/**
 * The challenge being shown: whether its WebView has registered and whether the user solved it.
 */
class ChallengeState {
    @Volatile
    var webViewReady: Boolean = false

    @Volatile
    var solved: Boolean = false
}
