/*
 * Runs InterceptAction on each request before it goes out, then lets ChallengeInterceptor proceed
 * with the chain and returns the response, which is the first element of its pair.
 */
package requests.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Add to an app's OkHttpClient: its requests carry the session's headers and a blocked
 * response turns into a challenge.
 */
class RequestInterceptor : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    InterceptAction(request).run()
    return ChallengeInterceptor.intercept(request, chain).first
  }
}
