/*
 * Wraps an OkHttp call by adding headers from the shared handler and passing successful responses
 * through. For failures, it asks the handler for a challenge, runs the shared client's solver and
 * returns a rebuilt response, plus an error JSON string when a challenge was found.
 */
package requests.interceptor

import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor.Chain
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

object ChallengeInterceptor {
  var handler: ChallengeHandler? = null
  var client: ChallengeClient? = null

  fun intercept(
    request: Request,
    chain: Chain
  ): Pair<Response, String?> {
    // apply headers
    val reqBuilder = request.newBuilder()

    val headers = handler?.getHeaders(request.url.toUrl())
    headers?.forEach { headerEntry ->
      reqBuilder.addHeader(headerEntry.key, headerEntry.value)
    }

    val response = chain.proceed(reqBuilder.build())
    val url = request.url

    // A success returns the untouched response with a null second value, so its body is never
    // read.
    if (response.isSuccessful) {
      return Pair(response, null)
    }

    var block: JSONObject? = null
    var originBody: String? = null

    // Any exception while reading or solving is ignored, so the body falls back to whatever text
    // was captured.
    try {
      response.body?.let {
        // Reading consumes the body, so a replacement body is built below.
        val bodyString = it.string()
        originBody = bodyString

        handler
          ?.getChallenge(url.toUrl(), bodyString)
          ?.also {
            var result: Boolean? = null

            // Blocks the calling thread until the suspend solver returns; result stays null
            // without a client.
            runBlocking {
              result = client?.solveChallenge(url.toUrl(), it)
            }

            block = createErrorJson(result)
          }
      }
    } catch (e: Exception) {}

    // replace the consumed body: error json first, else the original text, else empty
    val body =
      when {
        block != null -> block.toString().toResponseBody()
        originBody != null -> originBody!!.toResponseBody()
        else -> "".toResponseBody()
      }

    return Pair(
      response.newBuilder().body(body).build(),
      block?.toString()
    )
  }

  fun createErrorJson(result: Boolean?): JSONObject {
    val json = JSONObject()

    val error =
      if (result == null) "the request was blocked by perimeterx service"
      else {
        // Null means no solver ran, true means solved, and false means cancelled.
        when (result) {
          true -> "the request was blocked by perimeterx service; user has solved the challenge successfully"
          else -> "the request was blocked by perimeterx service; challenge was cancelled by the user"
        }
      }

    json.putOpt("px_error", error)

    return json
  }
}
