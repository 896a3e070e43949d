/*
 * Robolectric tests of MainActivity, using SpeechServer for the WebSocket and the HTTPS test web
 * API for feedback. They check that Connect saves the credentials and authenticates, and that
 * server messages show raw in the WSS RX tab and as rows in the Conversation tab. They also check
 * that Clear empties both tabs, that a relaunch reconnects from the saved credentials, and that an
 * empty field or a no-retry close is handled. Finally, Feedback must post its form. The silent
 * microphone lets the helper record without real hardware.
 */
package com.pelnovik.simboalphademo.views.activity

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.pelnovik.simboalphademo.R
import com.pelnovik.simboalphademo.SpeechServer
import com.pelnovik.simboalphademo.TestServers
import com.pelnovik.simboalphademo.interfaces.feedback.FeedbackPresenterImpl
import com.pelnovik.simboalphademo.utils.AppConstants
import com.pelnovik.simboalphademo.utils.Sharedpreferences
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {
    private val speech = SpeechServer()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        TestServers.silentMicrophone()
        // Two upgrades are queued: one for the Connect click and one for the relaunch that
        // reconnects from the saved credentials.
        speech.accept(2)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Destroying the activity disconnects its helper before the server goes down.
        controller.pause().stop().destroy()
        speech.server.shutdown()
    }

    private fun connectWith(devId: String, key: String, url: String) {
        activity.findViewById<EditText>(R.id.dev_id_ed).setText(devId)
        activity.findViewById<EditText>(R.id.auth_key_ed).setText(key)
        activity.findViewById<EditText>(R.id.wss_url_ed).setText(url)
        activity.findViewById<Button>(R.id.connect_btn).performClick()
    }

    private fun idleUntil(what: String, done: () -> Boolean) = TestServers.idleUntil(what) {
        // Each poll also moves the main looper 20 ms ahead, so delayed posts run while the test
        // waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        done()
    }

    @Test
    fun connectShowsServerMessagesInBothTabs() {
        val pager = activity.findViewById<ViewPager>(R.id.msg_view_pager)
        assertEquals(listOf("wss rx", "Conversation"), (0..1).map { pager.adapter!!.getPageTitle(it) })
        connectWith("dev1", "key1", speech.url)
        val auth = JSONObject(speech.nextText())
        assertEquals("key1", auth.getString("key"))
        // The device id travels in the query string of the upgrade request.
        assertEquals("/speech?dev=dev1", speech.server.takeRequest().path)
        assertEquals(speech.url, Sharedpreferences.getSharedPreferenceString(activity, AppConstants.PrefKeys.WSS1_URL))
        assertTrue(Sharedpreferences.getSharedPreferenceLong(activity, AppConstants.PrefKeys.CRED_TIME) > 0)

        val socket = speech.awaitSocket()
        val partial = "{\"stt\":{\"txt\":\"hello\",\"final\":false,\"score\":{\"outof\":10,\"rank\":6}}}"
        // The auth answer shows in the raw tab but adds no conversation row.
        socket.send("{\"auth\":\"success\"}")
        socket.send(partial)
        // the prs entry comes between the partial and the final result that replaces the partial
        socket.send("{\"prs\":[{\"intent\":\"med\",\"intent_id\":\"i1\",\"data\":[{\"id\":\"d1\",\"name\":\"crocin\"}]}]}")
        socket.send("{\"stt\":{\"txt\":\"hello doctor\",\"final\":true,\"score\":{\"outof\":10,\"rank\":6}}}")

        val rx = activity.findViewById<EditText>(R.id.wss_msg_txt)
        val conv = activity.findViewById<RecyclerView>(R.id.conv_rv)
        // Two rows means the partial did not stay as a row of its own once the final result
        // arrived.
        idleUntil("the final stt entry") { rx.text.contains("hello doctor") && conv.childCount == 2 }
        // Each raw message gets the 'WSS RX:- ' prefix and a blank line before the next one. The
        // partial appears here in full even though it left no row.
        assertTrue(rx.text.startsWith("WSS RX:- {\"auth\":\"success\"}\n\nWSS RX:- $partial"))
        val right = conv.getChildAt(1).findViewById<TextView>(R.id.conv_right)
        // The final stt text sits on the right as the second row, with its first letter
        // capitalized.
        assertEquals(View.VISIBLE to "Hello doctor", right.visibility to right.text.toString())
        val left = conv.getChildAt(0).findViewById<TextView>(R.id.conv_left)
        // The prs entry becomes the first row, on the left, with a label line and the medicine
        // name capitalized.
        assertEquals(View.VISIBLE to "Medicine Advised:\nName - Crocin", left.visibility to left.text.toString())

        activity.findViewById<Button>(R.id.clear_btn).performClick()
        idleUntil("cleared tabs") { rx.text.isEmpty() && conv.childCount == 0 }

        // a second launch connects with the saved credentials
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The relaunched activity's auth message carries the saved devId without any click.
        assertEquals("dev1", JSONObject(speech.nextText()).getString("dev"))
    }

    @Test
    fun emptyFieldConnectsNothing() {
        connectWith("dev1", "", speech.url)
        assertEquals("Please fill all the fields.", ShadowToast.getTextOfLatestToast())
        // The empty key stops the click before any connection attempt.
        assertEquals(0, speech.server.requestCount)
    }

    @Test
    fun authFailureToastsAndShowsRetry() {
        connectWith("dev1", "wrong", speech.url)
        speech.nextText()
        // The server closes with code 4001 and the auth_failed_noretry reason. The test then waits
        // for both the toast and the feedback bar's retry button.
        speech.awaitSocket().close(4001, "auth_failed_noretry")
        val retry = activity.findViewById<TextView>(R.id.pelnovik_conn_retry_btn)
        idleUntil("the auth failure") {
            ShadowToast.getTextOfLatestToast() == "Authentication Fail!!" && retry.visibility == View.VISIBLE
        }
    }

    @Test
    fun feedbackIsPosted() {
        // This server binds the fixed port 443, so it is shut down in finally even when an
        // assertion fails.
        val api = TestServers.webApi()
        try {
            api.enqueue(MockResponse().setBody("{\"success\":true}"))
            activity.findViewById<Button>(R.id.feedback_btn).performClick()
            val feedback = Robolectric.buildActivity(Feedback::class.java,
                shadowOf(activity).nextStartedActivity).setup().get()
            feedback.findViewById<EditText>(R.id.feedback_name_ed).setText("Asha")
            feedback.findViewById<EditText>(R.id.feedback_note_ed).setText("Works well")
            feedback.findViewById<Button>(R.id.send_feedback_btn).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))

            val request = api.takeRequest(5, TimeUnit.SECONDS)!!
            assertEquals("/feedback.php", request.path)
            // The space in the note is encoded as %20 in the form body.
            assertEquals("name=Asha&splnote=Works%20well", request.body.readUtf8())
            idleUntil("the feedback toast") { ShadowToast.getTextOfLatestToast() == "FeedBack sent!!" }
            assertEquals("", feedback.findViewById<EditText>(R.id.feedback_note_ed).text.toString())

            // a detached view gets no result
            api.enqueue(MockResponse().setBody("{\"success\":true}"))
            // The detached presenter's request still reaches the server; settle then lets its
            // answer reach the main looper while the view is detached.
            val presenter = FeedbackPresenterImpl(feedback, feedback)
            presenter.sendFeedback("Asha", "Again")
            presenter.detachView()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
            api.takeRequest(5, TimeUnit.SECONDS)!!
            TestServers.settle()
        } finally {
            api.shutdown()
        }
    }
}
