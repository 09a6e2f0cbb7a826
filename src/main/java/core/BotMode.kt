/*
 * Which mode the SDK runs in; PxSdk.start uses BOT_DEFENDER unless told otherwise.
 */
package core

/**
 * BOT_DEFENDER marks the challenge page's user agent with the session while a challenge is
 * unsolved; MONITOR leaves the user agent alone.
 */
enum class BotMode {
    BOT_DEFENDER,
    MONITOR
}
