/*
 * Forwards the request URL to the shared client's interception callback, if one is set.
 */
package requests.interceptor

import okhttp3.Request

class InterceptAction(private val request: Request) {

  fun run() {
    ChallengeInterceptor.client?.onRequestIntercepted(request.url.toUrl())
  }
}
