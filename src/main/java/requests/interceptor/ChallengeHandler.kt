/*
 * Supplies the headers for each request and recognises blocked responses; PXSessionsManager
 * implements both from its first session.
 */
package requests.interceptor

import java.net.URL

/**
 * Gives the headers that a request to the URL carries, and the challenge in a failed response.
 */
interface ChallengeHandler {
  fun getHeaders(url: URL): Map<String, String>?

  /** The challenge page that the body of a blocked response names, or null when it is no block. */
  fun getChallenge(url: URL, body: String): String?
}
