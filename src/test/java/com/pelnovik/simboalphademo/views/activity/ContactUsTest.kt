/*
 * Robolectric tests of the ContactUs form against a local HTTPS MockWebServer. A full submission
 * posts form data and clears the fields, and a 500 answer gives an error toast. A presenter
 * detached right after its request shows nothing, and failed form checks send no request. The
 * submit helper fills the four fields, clicks, and then runs the main looper 2.1 seconds ahead
 * before the test waits.
 */
package com.pelnovik.simboalphademo.views.activity

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.pelnovik.simboalphademo.R
import com.pelnovik.simboalphademo.TestServers
import com.pelnovik.simboalphademo.interfaces.demoApi.DemoKeysPresenterImpl
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactUsTest {
    private lateinit var server: MockWebServer
    private lateinit var activity: ContactUs

    @Before
    fun setUp() {
        server = TestServers.webApi()
        // The server is started first, so it is already listening when the activity is built.
        activity = Robolectric.buildActivity(ContactUs::class.java).setup().get()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun field(id: Int) = activity.findViewById<EditText>(id)

    private fun submit(name: String, org: String, email: String, mobile: String) {
        field(R.id.name_ed).setText(name)
        field(R.id.organization_name_ed).setText(org)
        field(R.id.email_ed).setText(email)
        field(R.id.mobile_ed).setText(mobile)
        activity.findViewById<Button>(R.id.contact_btn).performClick()
        // idleFor moves the paused main looper's clock forward, running anything the click posted
        // with a delay of up to 2.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
    }

    private fun awaitToast(text: String) =
        TestServers.idleUntil(text) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun demoKeysRequestIsPostedAndFormCleared() {
        server.enqueue(MockResponse().setBody("{\"success\":true}"))
        submit("Asha", "Clinic", "asha@example.com", "9876543210")

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/contact_pelnovik.php", request.path)
        // The body is form-encoded, so the '@' in the email arrives as %40.
        assertEquals("name=Asha&organisationName=Clinic&email=asha%40example.com&mobile=9876543210",
            request.body.readUtf8())
        awaitToast("Team will contact you shortly.")
        assertEquals("", field(R.id.name_ed).text.toString())
        assertEquals("", field(R.id.mobile_ed).text.toString())

        // The same form again, now answered with status 500, must end in the generic error toast.
        server.enqueue(MockResponse().setResponseCode(500))
        submit("Asha", "Clinic", "asha@example.com", "9876543210")
        awaitToast("Something went wrong. Please try after some time.")
    }

    @Test
    fun detachedViewGetsNoResult() {
        server.enqueue(MockResponse().setBody("{\"success\":true}"))
        server.enqueue(MockResponse().setResponseCode(500))
        // This runs twice, once for a success answer and once for a 500. takeRequest shows each
        // request still went out, and settle gives each answer a second to reach the main looper.
        repeat(2) {
            val presenter = DemoKeysPresenterImpl(activity, activity)
            presenter.getDemoKeys("Asha", "Clinic", "asha@example.com", "9876543210")
            presenter.detachView()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
            server.takeRequest(5, TimeUnit.SECONDS)!!
            TestServers.settle()
        }
        // No toast at all means neither answer reached the detached view.
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun formChecksSendNothing() {
        submit("Asha", "", "asha@example.com", "9876543210")
        assertEquals("Please fill all the fields.", ShadowToast.getTextOfLatestToast())
        // An email without '@' fails the format check once the blank check has passed.
        submit("Asha", "Clinic", "asha.example.com", "9876543210")
        assertEquals("Please fill correct email address.", ShadowToast.getTextOfLatestToast())
        // Neither rejected form reached the server within 300 ms.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }
}
