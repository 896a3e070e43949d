/*
 * Drives the main screen: it fills the credential fields from shared preferences, saves what the
 * user enters, and builds a PelnovikAlphaHelper connection from those credentials. The helper's
 * callbacks are moved onto the UI thread and sent on to the WSS RX and Conversation fragments of
 * the ViewPager, which are looked up by type in the fragment manager on each use. Only one helper
 * is held at a time: every connect disconnects the previous one, and onDestroy disconnects the
 * last.
 */
package com.pelnovik.simboalphademo.views.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.viewpager.widget.ViewPager

import com.pelnovik.simboalphademo.R
import com.pelnovik.simboalphademo.adapters.MsgTabPagerAdapter
import com.pelnovik.simboalphademo.utils.AppConstants
import com.pelnovik.simboalphademo.utils.Sharedpreferences
import com.pelnovik.simboalphademo.utils.Utils
import com.pelnovik.simboalphademo.views.fragments.ConversationalFragment
import com.pelnovik.simboalphademo.views.fragments.WSSRXFragment
import com.pelnovik.simboalphahelper.PelnovikAlphaHelper
import com.pelnovik.simboalphahelper.PelnovikFeedBackBarView

import org.json.JSONObject

/**
 * Launcher: credentials, the helper's feedback bar, and the WSS RX and Conversation tabs.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Null until the first connect, and replaced on each later connect.
     */
    private var helper: PelnovikAlphaHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ViewPager>(R.id.msg_view_pager).adapter = MsgTabPagerAdapter(supportFragmentManager)
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)

        val devId = Sharedpreferences.getSharedPreferenceString(this, AppConstants.PrefKeys.DEV_ID)
        val authKey = Sharedpreferences.getSharedPreferenceString(this, AppConstants.PrefKeys.AUTH_KEY)
        val wssUrl = Sharedpreferences.getSharedPreferenceString(this, AppConstants.PrefKeys.WSS1_URL)
        findViewById<EditText>(R.id.dev_id_ed).setText(devId)
        findViewById<EditText>(R.id.auth_key_ed).setText(authKey)
        findViewById<EditText>(R.id.wss_url_ed).setText(wssUrl)
        // Connecting on launch needs all three saved values. The fields are filled either way, so
        // the user can edit them and reconnect.
        if (devId != null && authKey != null && wssUrl != null) {
            connect(devId, authKey, wssUrl)
        }
    }

    fun onConnectBtnClick(view: View) {
        val devId = findViewById<EditText>(R.id.dev_id_ed).text.toString()
        val authKey = findViewById<EditText>(R.id.auth_key_ed).text.toString()
        val wssUrl = findViewById<EditText>(R.id.wss_url_ed).text.toString()
        // Nothing is saved or connected unless all three fields hold text.
        if (TextUtils.isEmpty(devId) || TextUtils.isEmpty(authKey) || TextUtils.isEmpty(wssUrl)) {
            Utils.showToast(this, "Please fill all the fields.")
            return
        }
        Sharedpreferences.setSharedPreferenceString(this, AppConstants.PrefKeys.DEV_ID, devId)
        Sharedpreferences.setSharedPreferenceString(this, AppConstants.PrefKeys.AUTH_KEY, authKey)
        Sharedpreferences.setSharedPreferenceString(this, AppConstants.PrefKeys.WSS1_URL, wssUrl)
        // CRED_TIME records when these credentials were saved, taken from Utils.getCurrentTime.
        Sharedpreferences.setSharedPreferenceLong(this, AppConstants.PrefKeys.CRED_TIME, Utils.getCurrentTime())
        connect(devId, authKey, wssUrl)
    }

    private fun connect(devId: String, authKey: String, wssUrl: String) {
        // The old helper is disconnected before the new one is built, so only one connection feeds
        // the tabs.
        helper?.disConnectHelper()
        val newHelper = PelnovikAlphaHelper(mapOf("devId" to devId, "authKey" to authKey, "wssUrl1" to wssUrl))
        // The helper calls back on OkHttp's thread.
        newHelper.onWSSMessage { msg -> runOnUiThread { displayWSSMsg(msg) } }
        newHelper.onWSSError { code -> runOnUiThread { showError(code) } }
        newHelper.onError { code -> runOnUiThread { showError(code) } }
        // The feedback bar in this layout is bound to the helper before it connects; the three
        // trailing arguments are passed as null.
        newHelper.registerFeedbackBar(this, findViewById<PelnovikFeedBackBarView>(R.id.feedback_bar), null, null, null)
        newHelper.connectWSSandAutenticate()
        helper = newHelper
        wssRXFragment()?.resetProcessingWSSText()
    }

    /**
     * The raw text goes to the WSS RX tab. Then each of the STT, PRS and CMD keys that is present
     * is passed separately to the Conversation tab, in that order. A message carrying both an stt
     * and a prs entry therefore calls displaySTTMsg twice with the same object.
     */
    private fun displayWSSMsg(msg: String) {
        wssRXFragment()?.displayWSSMsg(msg)
        val data = JSONObject(msg)
        for (type in listOf(AppConstants.WSSRES.STT, AppConstants.WSSRES.PRS, AppConstants.WSSRES.CMD)) {
            if (data.has(type)) {
                conversationalFragment()?.displaySTTMsg(data, type)
            }
        }
    }

    private fun showError(code: String) {
        // An error code with no entry in AppConstants.ERR.msg is shown as the raw code.
        Utils.showToast(this, AppConstants.ERR.msg[code] ?: code)
    }

    /**
     * Null when the pager has not created that page yet; callers then skip the update.
     */
    private fun wssRXFragment() = supportFragmentManager.fragments.filterIsInstance<WSSRXFragment>().firstOrNull()

    private fun conversationalFragment() =
        supportFragmentManager.fragments.filterIsInstance<ConversationalFragment>().firstOrNull()

    fun onClearBtnClick(view: View) {
        wssRXFragment()?.clearWSSText()
        conversationalFragment()?.clearConvText()
    }

    fun onContactUsBtnClick(view: View) {
        startActivity(Intent(this, ContactUs::class.java))
    }

    fun onFeedbackBtnClick(view: View) {
        startActivity(Intent(this, Feedback::class.java))
    }

    override fun onDestroy() {
        // Disconnects the current helper, if there is one, before the activity is torn down.
        helper?.disConnectHelper()
        super.onDestroy()
    }
}
