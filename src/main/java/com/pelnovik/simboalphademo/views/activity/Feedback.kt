/*
 * Sends a name and a note typed into the activity_feedback form through FeedbackPresenterImpl, but
 * only when both fields are non-empty and a network is connected. The activity implements
 * IFeedbackView and passes itself to the presenter. Progress, result toasts and the form reset
 * then come back through the overrides here, and each of them hands off to Utils.
 */
package com.pelnovik.simboalphademo.views.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.pelnovik.simboalphademo.R
import com.pelnovik.simboalphademo.interfaces.feedback.FeedbackPresenterImpl
import com.pelnovik.simboalphademo.interfaces.feedback.IFeedbackView
import com.pelnovik.simboalphademo.utils.NetworkStatus
import com.pelnovik.simboalphademo.utils.Utils

class Feedback : AppCompatActivity(), IFeedbackView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
    }

    fun onSendFeedbackBtnClick(view: View) {
        // The blank checks come first, so an empty form gets a toast without the network being
        // checked.
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.feedback_name_ed).text.toString()) &&
                !TextUtils.isEmpty(findViewById<EditText>(R.id.feedback_note_ed).text.toString()))
        {
            if (checkNetworkStatus()) {
                // A new presenter is built on every valid click, and the two fields are read again
                // rather than kept from the check above.
                FeedbackPresenterImpl(this, this).sendFeedback(
                    findViewById<EditText>(R.id.feedback_name_ed).text.toString(),
                    findViewById<EditText>(R.id.feedback_note_ed).text.toString()
                )
            } else {
                // The pid 0 carries nothing here; onError ignores it and only shows the message as
                // a toast.
                onError(0, "Please check your internet connection!")
            }
        } else {
            showToastMessage("Please fill all the fields.")
        }
    }

    override fun onError(pid: Int, errorMessage: String) {
        showToastMessage(errorMessage)
    }

    override fun onSuccess(pid: Int, msg: String) {
        showToastMessage(msg)
        // The fields are cleared only on success, so after a failed send the text is still there
        // for another try.
        findViewById<EditText>(R.id.feedback_name_ed).setText("")
        findViewById<EditText>(R.id.feedback_note_ed).setText("")
    }

    override fun showProgress() {
        Utils.showProgress(this)
    }

    override fun hideProgress() {
        Utils.stopProgress(this)
    }

    override fun showToastMessage(msg: String) {
        Utils.showToast(this,msg)
    }

    override fun checkNetworkStatus(): Boolean {
        return NetworkStatus.checkNetworkStatus(this)
    }
}
