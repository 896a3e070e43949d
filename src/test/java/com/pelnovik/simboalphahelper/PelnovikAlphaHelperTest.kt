/*
 * Robolectric tests of PelnovikAlphaHelper against SpeechServer and a silent microphone. Each test
 * builds a helper for dev1 and key1 whose message, full-EMR and WSS-error callbacks feed blocking
 * queues, since those callbacks can fire off the test thread. The tests cover the auth message and
 * audio framing, and muting with a single recording loop. They also cover how prs increments and
 * invalidations merge into the full EMR, seeding it with updatePrsData, and cmd deletions. The
 * rest cover the feedback bar's views, no-retry closes and backoff reconnects, and item lookup
 * through medicine type synonyms.
 */
package com.pelnovik.simboalphahelper

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnovik.simboalphademo.SpeechServer
import com.pelnovik.simboalphademo.TestServers
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PelnovikAlphaHelperTest {
    private val speech = SpeechServer()
    private lateinit var helper: PelnovikAlphaHelper
    private val messages = LinkedBlockingQueue<String>()
    private val emr = LinkedBlockingQueue<String>()
    private val wssErrors = LinkedBlockingQueue<String>()

    @Before
    fun setUp() {
        TestServers.silentMicrophone()
        // One upgrade is queued here; tests that reconnect queue more.
        speech.accept()
        helper = PelnovikAlphaHelper(mapOf("devId" to "dev1", "authKey" to "key1", "wssUrl1" to speech.url))
        helper.onWSSMessage { messages.add(it) }
        helper.onUpdateGetFullEMR { emr.add(it) }
        helper.onWSSError { wssErrors.add(it) }
    }

    @After
    fun tearDown() {
        helper.disConnectHelper()
        speech.server.shutdown()
    }

    /** Connects and returns the server's socket once the auth JSON has arrived. */
    private fun connect() = helper.connectWSSandAutenticate().let {
        val auth = JSONObject(speech.nextText())
        // The device id is sent in the upgrade request's query and the key in the auth JSON.
        assertEquals("/speech?dev=dev1", speech.server.takeRequest().path)
        auth to speech.awaitSocket()
    }

    /** The server sends a message; returns what the message callback gets. */
    private fun serverSends(socket: okhttp3.WebSocket, msg: String): JSONObject {
        socket.send(msg)
        // Blocks for up to 5 s on the message callback. That callback hands the message on after
        // the helper has processed it, so prs entries read back here can carry fields the server
        // never sent.
        return JSONObject(messages.poll(5, TimeUnit.SECONDS)!!)
    }

    @Test
    fun connectAuthenticatesThenStreamsFramesUntilMuted() {
        val (auth, socket) = connect()
        assertEquals("dev1", auth.getString("dev"))
        assertEquals("key1", auth.getString("key"))
        assertEquals("android", auth.getString("client"))
        // The auth JSON carries a fixed client name and version, plus the initial sts.btn, sts.led
        // and sts.prs states.
        assertEquals("20210616.3", auth.getString("ver"))
        assertEquals("resume", auth.getString("sts.btn"))
        assertEquals("listening", auth.getString("sts.led"))
        assertEquals("checkout", auth.getString("sts.prs"))

        socket.send("{\"auth\":\"success\"}")
        // Audio starts arriving after the auth success, and each frame is checked at a fixed size
        // of 654 bytes.
        val frame = speech.frames.poll(5, TimeUnit.SECONDS)!!.toByteArray()
        assertEquals(654, frame.size)
        assertEquals(listOf(0xa0, 0x01, 0x12, 0x10, 0x02, 0x80),
            listOf(frame[0], frame[9], frame[10], frame[11], frame[12], frame[13]).map { it.toInt() and 0xff })
        // Bytes 1 to 8, read by ByteBuffer as a big-endian long, must be a millisecond timestamp
        // within 5 s of now.
        assertTrue(Math.abs(java.nio.ByteBuffer.wrap(frame, 1, 8).long - System.currentTimeMillis()) < 5000)

        helper.muteAudio()
        // The first sleep lets a frame already in flight arrive before the queue is cleared; the
        // second shows that nothing new comes while muted.
        Thread.sleep(100)
        speech.frames.clear()
        Thread.sleep(200)
        assertTrue(speech.frames.isEmpty())
        helper.unMuteAudio()
        assertTrue(speech.frames.poll(5, TimeUnit.SECONDS) != null)

        // a second auth success replaces the recording, it does not add a second one (one 20 ms read a frame)
        socket.send("{\"auth\":\"success\"}")
        Thread.sleep(200)
        speech.frames.clear()
        Thread.sleep(1000)
        // With one 20 ms read per frame, a single loop sends about 50 frames a second. Two loops
        // would send about 100, so a limit of 60 catches a duplicate loop.
        assertTrue(speech.frames.size <= 60)

        helper.typedEntryFeedback("[\"med\"]", "\"crocin\"")
        // Both arguments are placed into the JSON verbatim, so the caller passes already-encoded
        // JSON: here an array and a quoted string.
        assertEquals("{\"typedEntryFeedback\": {\"context_list\": [\"med\"], \"typed_text\": \"crocin\"}}", speech.nextText())
    }

    @Test
    fun prsIncrementsMergeIntoTheFullEmr() {
        val (_, socket) = connect()
        serverSends(socket, "{\"prs\":[{\"intent\":\"med\",\"intent_id\":\"i1\",\"data\":[{\"id\":\"d1\",\"name\":\"paracetamol\"},{\"id\":\"d3\",\"name\":\"crocin\"}]}]}")
        // both items replace the earlier ones, and the message handed on names what each replaced
        val replaced = serverSends(socket, "{\"prs\":[{\"intent\":\"med\",\"intent_id\":\"i2\",\"data\":[{\"id\":\"d2\",\"name\":\"paracetamol 500\",\"uttr\":\"x\"},{\"id\":\"d4\",\"name\":\"Crocin syrup\"}]}]}")
            .getJSONArray("prs").getJSONObject(0)
        // inv_intent_id and inv_data_id are added to the relayed entry, pointing at i1 and its ids
        // d1 and d3.
        assertEquals("i1", replaced.getString("inv_intent_id"))
        assertEquals("[\"d1\",\"d3\"]", replaced.getJSONArray("inv_data_id").toString())
        serverSends(socket, "{\"prs\":[{\"intent\":\"followup\",\"intent_id\":\"i3\",\"data\":[{\"id\":\"f1\",\"days\":\"5\"}]}]}")
        serverSends(socket, "{\"prs\":[{\"intent\":\"followup\",\"intent_id\":\"i4\",\"data\":[{\"id\":\"f2\",\"days\":\"7\"}]}]}")
        // Med then holds d2 and d4, so number 2 with type med picks d4. d4 gains this note as a
        // misc_notes field instead of the note becoming a misc_notes entry of its own.
        serverSends(socket, "{\"prs\":[{\"intent\":\"misc_notes\",\"intent_id\":\"i5\",\"data\":[{\"id\":\"n1\",\"note\":\"after food\",\"number\":\"2\",\"type\":\"med\"}]}]}")
        // an invalidation drops an item listed under another intent, then rewrites one under its own
        serverSends(socket, "{\"prs\":[{\"intent\":\"followup\",\"intent_id\":\"i6\",\"inv_intent_id\":\"i2\",\"inv_data_id\":[\"d2\"],\"data\":[{\"id\":\"f3\",\"days\":\"10\"}]}]}")
        // d4 is rewritten in place under med: the new name replaces the old one, and the
        // misc_notes field it had is kept.
        serverSends(socket, "{\"prs\":[{\"intent\":\"med\",\"intent_id\":\"i7\",\"inv_intent_id\":\"i2\",\"inv_data_id\":[\"d4\"],\"data\":[{\"id\":\"d4\",\"name\":\"Crocin syrup 100ml\"}]}]}")

        val full = JSONArray(helper.getFullEmrData())
        // Only d4 remains under med after i6 dropped d2, and followup keeps only f3, so the later
        // followup increments left no f1 or f2.
        assertEquals("[{\"intent\":\"med\",\"data\":[" +
            "{\"id\":\"d4\",\"name\":\"Crocin syrup 100ml\",\"misc_notes\":\"after food\"}]}," +
            "{\"intent\":\"followup\",\"data\":[{\"id\":\"f3\",\"days\":\"10\"}]}]", full.toString())
        // Earlier callback copies are dropped; the latest one must equal getFullEmrData.
        while (emr.size > 1) emr.poll()
        assertEquals(full.toString(), emr.poll())
    }

    @Test
    fun updatePrsDataSeedsOrReportsBadData() {
        val errors = ArrayList<String>()
        helper.onError { errors.add(it) }
        // A prs object seeds the full EMR without any connection.
        helper.updatePrsData("{\"prs\":[{\"intent\":\"symp\",\"data\":[{\"id\":\"s1\",\"name\":\"cough\"}]}]}")
        helper.updatePrsData("not json")
        helper.updatePrsData("{\"emr\":[]}")
        // The two bad inputs, non-JSON text and JSON with no prs key, each leave the seeded data
        // as it was. Each reports the same error, two spaces included.
        assertEquals("[{\"intent\":\"symp\",\"data\":[{\"id\":\"s1\",\"name\":\"cough\"}]}]", helper.getFullEmrData())
        assertEquals(List(2) { "Error Updating PRS Data:  Data is not in proper format" }, errors)
    }

    @Test
    fun cmdDeletesByNumberByCategoryAndNoteType() {
        // Seeds two med items, one symp item and three notes, of which only the second is typed x.
        helper.updatePrsData("{\"prs\":[{\"intent\":\"med\",\"data\":[{\"id\":\"m1\",\"name\":\"a\"},{\"id\":\"m2\",\"name\":\"b\"}]}," +
            "{\"intent\":\"symp\",\"data\":[{\"id\":\"s1\",\"name\":\"cough\"}]}," +
            "{\"intent\":\"misc_notes\",\"data\":[{\"id\":\"n1\",\"note\":\"A\"},{\"id\":\"n2\",\"note\":\"B\",\"type\":\"x\"},{\"id\":\"n3\",\"note\":\"C\"}]}]}")
        val (_, socket) = connect()
        // number counts from 1, so this removes m2.
        val cmd = "{\"cmd\":[{\"delete_item\":[{\"category\":\"med\",\"number\":2}]}]}"
        // The cmd message is handed on unchanged, while the deletion is applied to the EMR.
        assertEquals(cmd, serverSends(socket, cmd).toString())
        // Removes n2, the second note and the one typed x, leaving n1 and n3.
        serverSends(socket, "{\"cmd\":[{\"delete_item\":[{\"category\":\"misc_notes\",\"number\":2,\"type\":\"x\"}]}]}")
        // With no number, the whole symp intent goes, not just its items.
        serverSends(socket, "{\"cmd\":[{\"delete_item\":[{\"category\":\"symp\"}]}]}")
        assertEquals("[{\"intent\":\"med\",\"data\":[{\"id\":\"m1\",\"name\":\"a\"}]}," +
            "{\"intent\":\"misc_notes\",\"data\":[{\"id\":\"n1\",\"note\":\"A\"},{\"id\":\"n3\",\"note\":\"C\"}]}]", helper.getFullEmrData())
    }

    @Test
    fun feedbackBarShowsScoresStateAndLabels() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val landscape = PelnovikFeedBackBarView(activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.bar_orientation, "landscape").build())
        // The bar_orientation attribute sets the connection layout: landscape stacks it
        // vertically, while portrait lays it out horizontally.
        assertEquals(LinearLayout.VERTICAL, landscape.findViewById<LinearLayout>(R.id.pelnovik_conn_lay).orientation)
        val bar = PelnovikFeedBackBarView(activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.bar_orientation, "portrait").build())
        assertEquals(LinearLayout.HORIZONTAL, bar.findViewById<LinearLayout>(R.id.pelnovik_conn_lay).orientation)
        activity.setContentView(bar)
        helper.registerFeedbackBar(activity, bar, null, null, null)
        val (_, socket) = connect()

        socket.send("{\"stt\":{\"txt\":\"a\",\"final\":false,\"score\":{\"outof\":10,\"rank\":6,\"not_english\":false}}}")
        // A partial with rank 6 of 10 is followed by a final with rank 8 and not_english true. The
        // clarity icon checked below ends up orange, and the language warning ends up visible.
        socket.send("{\"stt\":{\"txt\":\"ab\",\"final\":true,\"score\":{\"outof\":10,\"rank\":8,\"not_english\":true}}}")
        // The status message sets the LED state and a speaker text that appears in the bar.
        socket.send("{\"sts.btn\":\"resume\",\"sts.led\":\"listening\",\"sts.prs\":\"checkout\",\"sts.spk\":\"Speak slowly\"}")
        repeat(3) { messages.poll(5, TimeUnit.SECONDS)!! }
        // The test idles the main looper until the helper's _ledToastMsg is set, then reads the
        // views.
        TestServers.idleUntil("the LED state") { helper._ledToastMsg.isNotEmpty() }

        val clarity = bar.findViewById<ImageView>(R.id.pelnovik_speech_clarity_iv)
        assertEquals(activity.getDrawable(R.drawable.orange_speech)!!.constantState, clarity.drawable.constantState)
        assertEquals(View.VISIBLE, bar.findViewById<ImageView>(R.id.pelnovik_lang_not_sup_iv).visibility)
        assertEquals("Speak slowly", bar.findViewById<TextView>(R.id.pelnovik_spk_msg_tv).text.toString())
        val led = bar.findViewById<ImageView>(R.id.pelnovik_conn_status_iv)
        assertEquals(activity.getDrawable(R.drawable.green_indicator)!!.constantState, led.drawable.constantState)
        // Tapping the LED icon and then the clarity icon toasts each one's current state.
        led.performClick()
        assertEquals("Pelnovik Listening!", ShadowToast.getTextOfLatestToast())
        clarity.performClick()
        assertEquals("Speech Clarity Poor!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noRetryCloseShowsRetryAndOrdinaryCloseReconnects() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = PelnovikFeedBackBarView(activity)
        helper.registerFeedbackBar(activity, bar, null, null, null)
        // Three more upgrades, four in all with setUp's: the no-retry close, the retry, the
        // backoff reconnect and the second retry.
        speech.accept(3)
        connect().second.close(4000, "auth_failed_noretry")
        // The close reason is what reaches onWSSError.
        assertEquals("auth_failed_noretry", wssErrors.poll(5, TimeUnit.SECONDS))
        val retry = bar.findViewById<TextView>(R.id.pelnovik_conn_retry_btn)
        TestServers.idleUntil("the retry button") { retry.visibility == View.VISIBLE }

        retry.performClick()
        val streaming = connect().second
        streaming.send("{\"auth\":\"success\"}")
        speech.frames.poll(5, TimeUnit.SECONDS)!!
        // An ordinary close with code 1000 while streaming leads to an automatic reconnect, unlike
        // the no-retry reasons.
        streaming.close(1000, "server restart")
        // past the first backoff wait, then past the second
        val looper = shadowOf(Looper.getMainLooper())
        // The looper is advanced 100 ms per poll until the third request arrives, which is the
        // reconnect after the first backoff wait.
        TestServers.idleUntil("the reconnect") { looper.idleFor(Duration.ofMillis(100)); speech.server.requestCount == 3 }
        val firstRetryAt = SystemClock.uptimeMillis()
        TestServers.idleUntil("the second backoff wait") { looper.idleFor(Duration.ofMillis(100)); SystemClock.uptimeMillis() > firstRetryAt + 1500 }
        // Still three requests 1.5 s later shows the reconnect was a single attempt, not repeated
        // during the second wait.
        assertEquals(3, speech.server.requestCount)
        val socket = speech.awaitSocket()
        assertEquals("key1", JSONObject(speech.nextText()).getString("key"))
        // The reconnected socket gets the auth JSON but no audio until the server answers with
        // auth success.
        assertFalse(socket in speech.frameSockets)
        socket.send("{\"auth\":\"success\"}")
        TestServers.idleUntil("frames after the auth answer") { socket in speech.frameSockets }
        // An ordinary close followed by a reconnect reports nothing through onWSSError.
        assertTrue(wssErrors.isEmpty())

        // a no-retry close while streaming: the old recording loop must not send into the retry's socket
        socket.close(4000, "new_conn_opened_noretry")
        // new_conn_opened_noretry is another reason that stops automatic reconnects and brings
        // back the retry button.
        assertEquals("new_conn_opened_noretry", wssErrors.poll(5, TimeUnit.SECONDS))
        TestServers.idleUntil("the retry button again") { retry.visibility == View.VISIBLE }
        // a pause before the tap; a frame still coming ends it, so the tap lands early in a microphone read
        speech.frames.clear()
        speech.frames.poll(300, TimeUnit.MILLISECONDS)
        retry.performClick()
        val retried = speech.awaitSocket()
        assertEquals("key1", JSONObject(speech.nextText()).getString("key"))
        Thread.sleep(200)
        // 200 ms with no frame on the new socket before its auth answer shows the earlier loop did
        // not write into it.
        assertFalse(retried in speech.frameSockets)
        retried.send("{\"auth\":\"success\"}")
        TestServers.idleUntil("frames after the retry's auth answer") { retried in speech.frameSockets }
        assertTrue(wssErrors.isEmpty())
    }

    @Test
    fun lookupFindsItemsThroughMedicineTypeSynonyms() {
        val items = hashMapOf("1" to "Syrup Crocin", "2" to "Tab Dolo", "3" to "Dolo 650 mg")
        // Matches come back as id-to-name maps: syp finds the Syrup item and tablets finds the Tab
        // item through medicine type synonyms.
        assertEquals(hashMapOf("1" to "Syrup Crocin"), helper.lookupPrsItem("syp", items))
        assertEquals(hashMapOf("2" to "Tab Dolo"), helper.lookupPrsItem("tablets", items))
        // A word that matches no item gives an empty map.
        assertTrue(helper.lookupPrsItem("inhaler", items).isEmpty())
        // a number fused to its unit also matches them apart
        assertEquals(hashMapOf("3" to "Dolo 650 mg"), helper.lookupPrsItem("650mg", items))
    }
}
