package requests.interceptor

import java.net.URL

/**
 * Presents challenges to the user and learns of every intercepted request.
 */
interface ChallengeClient {
  /** True when the user solved the challenge, false when it was cancelled. */
  suspend fun solveChallenge(url: URL, challenge: String): Boolean?

  fun onRequestIntercepted(url: URL)
}
