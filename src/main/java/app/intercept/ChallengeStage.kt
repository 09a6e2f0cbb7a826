/*
 * The stages a challenge page reports, matched from their names.
 */
package app.intercept

/**
 * The stages that a challenge page reports in its pxCaptcha events.
 */
enum class ChallengeStage {
    SOLVED,
    CANCELLED;

    companion object {
        /**
         * The match ignores case, so "Solved" and "SOLVED" both give SOLVED; any other text gives
         * null.
         */
        fun fromName(name: String): ChallengeStage? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
