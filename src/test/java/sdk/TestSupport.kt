/*
 * Helpers shared by the sdk tests: reading what a CollectorServer recorded through its /activities
 * listing, and polling a condition while letting work posted to the main looper run.
 */
package sdk

import android.os.Looper
import collector.CollectorServer
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

private val http = OkHttpClient()

/** Everything that the collector recorded, as it lists them on a GET. */
fun CollectorServer.records(): List<JsonObject> {
    val request = Request.Builder().url("http://127.0.0.1:${port()}/activities").build()
    // use closes the response once the body has been read.
    val body = http.newCall(request).execute().use { it.body!!.string() }
    return Gson().fromJson(body, JsonArray::class.java).map { it.asJsonObject }
}

/**
 * Keeps only the records whose type field equals the given type.
 */
fun CollectorServer.records(type: String): List<JsonObject> = records().filter { it.get("type").asString == type }

/** Waits until the condition holds, running the main looper's tasks meanwhile unless told not to. */
fun waitUntil(timeoutMillis: Long = 10_000, runMainLooper: Boolean = true, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // fail throws, which ends the loop with the timeout message.
        if (System.currentTimeMillis() > end) fail("condition not met in $timeoutMillis ms")
        // Tests run on the main looper's thread, so work posted there runs only when idle is
        // called.
        if (runMainLooper) shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
