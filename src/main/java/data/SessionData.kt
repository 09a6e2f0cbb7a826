package data

/**
 * What the collector answers for a session: its id and current token.
 */
data class SessionData(val sessionId: String, val token: String)
