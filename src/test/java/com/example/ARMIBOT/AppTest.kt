/*
 * Each test in a subclass gets its own server, started before it and shut down after it, with
 * armibot.api set to the server's /api path. Helpers queue replies, read requests in arrival order
 * and start activities through Robolectric's full setup. until pumps the main looper, which is how
 * callbacks from network threads reach the activity under test.
 */
package com.example.ARMIBOT

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.example.ARMIBOT.net.SessionStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Builds the activity that [intent] names, as the system does when it is started. */
fun build(intent: Intent): Activity {
    // The intent must name its component explicitly, as a launch intent does; otherwise the !!
    // throws.
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    // setup() runs create, start, postCreate, resume and visible, so any onResume work has run
    // when this returns.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs the app under Robolectric against a MockWebServer that armibot.api points at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new SessionStore, built on the current application, on every read.
     */
    val session get() = SessionStore(app)

    @Before fun startServer() {
        server.start()
        // Set after start so the URL carries the real port.
        System.setProperty("armibot.api", server.url("/api").toString())
    }

    @After fun stopServer() = server.shutdown()

    fun reply(body: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    fun ok(data: String = "{}") = reply("""{"code":0,"message":"ok","data":$data}""")

    /**
     * Takes the oldest unread request, waiting up to five seconds; if none arrives, the !! throws
     * a null-pointer failure.
     */
    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    fun RecordedRequest.json() = JSONObject(body.readUtf8())

    fun logIn() = session.saveLogin("tok", "ref", 7, "alice", "user")

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    inline fun <reified T : Activity> start(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /**
     * Consumes the intent, so the next call returns the one after it, or null.
     */
    fun next(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** Lets callbacks from ApiClient's threads reach the main looper until [done] holds. */
    fun until(done: () -> Boolean) {
        // Each pass runs the main-looper tasks now due, then sleeps 10 ms so network threads can
        // post more; it fails after five seconds.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
