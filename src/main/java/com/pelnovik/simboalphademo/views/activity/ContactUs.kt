/*
 * Runs a contact form that asks for demo keys: onContactBtnClick reads four EditText fields,
 * checks them in a fixed order and, only when every check passes, hands their text to a new
 * DemoKeysPresenterImpl. The activity passes itself to that presenter as the IDemoKeysView, so the
 * overridden methods below are the view side of that exchange; they turn errors and messages into
 * toasts, show or stop progress through Utils, and answer network checks through NetworkStatus.
 */
package com.pelnovik.simboalphademo.views.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.pelnovik.simboalphademo.R
import com.pelnovik.simboalphademo.interfaces.demoApi.DemoKeysPresenterImpl
import com.pelnovik.simboalphademo.interfaces.demoApi.IDemoKeysView
import com.pelnovik.simboalphademo.utils.NetworkStatus
import com.pelnovik.simboalphademo.utils.Utils

class ContactUs : AppCompatActivity(),IDemoKeysView {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
    }

    /**
     * Checks run in this order: all four fields non-empty, then email format, then phone format,
     * then network. The first check that fails shows one toast and stops. For example, with every
     * field filled but a malformed email, only "Please fill correct email address." appears and
     * the phone number is never checked.
     */
    fun onContactBtnClick(view: View) {
        if (!TextUtils.isEmpty(findViewById<EditText>(R.id.name_ed).text.toString()) &&
                !TextUtils.isEmpty(findViewById<EditText>(R.id.organization_name_ed).text.toString()) &&
                !TextUtils.isEmpty(findViewById<EditText>(R.id.email_ed).text.toString()) &&
                !TextUtils.isEmpty(findViewById<EditText>(R.id.mobile_ed).text.toString()))
        {

            if (Utils.isValidEmail(findViewById<EditText>(R.id.email_ed).text.toString()))
            {
                if (Utils.isValidPhoneNumber(findViewById<EditText>(R.id.mobile_ed).text.toString()))
                {
                    if (checkNetworkStatus()) {
                        // A new presenter is built on each valid submission, with this activity
                        // serving as both of its arguments.
                        val presenter = DemoKeysPresenterImpl(this, this)
                        presenter.getDemoKeys(
                            findViewById<EditText>(R.id.name_ed).text.toString(),
                            findViewById<EditText>(R.id.organization_name_ed).text.toString(),
                            findViewById<EditText>(R.id.email_ed).text.toString(),
                            findViewById<EditText>(R.id.mobile_ed).text.toString()
                        )
                    } else {
                        // Offline is reported through onError with pid 0, which only shows the
                        // text as a toast.
                        onError(0, "Please check your internet connection!")
                    }

                }
                else {
                    showToastMessage("Please fill correct mobile number.")
                }


            }
            else {
                showToastMessage("Please fill correct email address.")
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
        // After a success all four fields are cleared, so the next submission must be typed again.
        findViewById<EditText>(R.id.name_ed).setText("")
        findViewById<EditText>(R.id.email_ed).setText("")
        findViewById<EditText>(R.id.mobile_ed).setText("")
        findViewById<EditText>(R.id.organization_name_ed).setText("")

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
