/*
 * Sets up the feedback bar of a PelnovikAlphaHelper when run: it first refreshes the icon
 * drawables, then attaches click listeners that explain each icon with a long Toast, and makes the
 * retry button rebuild the connection. The listeners read their state from the helper when
 * clicked, and if the helper has no bar view yet, no listeners are attached.
 */
package com.pelnovik.simboalphahelper

import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

class SetUpIconLabelsRunnable(private val helper: PelnovikAlphaHelper): Runnable {
    override fun run() {
        //set-up icon drawables based on current icon status
        helper.updateBarVisual()

        //set-up labels on Speech Clarity Icon
        helper._feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_clarity_iv)
            ?.setOnClickListener {
                // The clarity level is found by matching the constant state of the shown drawable
                // against the drawable loaded for each key "0" to "5" of _speechDrawable; for
                // example, if the icon shows the key "3" resource, the Average toast appears. If
                // nothing matches, no toast is shown, and a missing key throws on !!.
                val currentState = helper._feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_clarity_iv)?.drawable?.constantState
                when (currentState) {
                    helper._activity?.getDrawable(helper._speechDrawable["0"]!!)?.constantState ->
                        Toast.makeText(helper._activity, "Speech Clarity Disabled!!", Toast.LENGTH_LONG).show()
                    helper._activity?.getDrawable(helper._speechDrawable["1"]!!)?.constantState ->
                        Toast.makeText(helper._activity, "Speech Clarity Very Poor!!", Toast.LENGTH_LONG).show()
                    helper._activity?.getDrawable(helper._speechDrawable["2"]!!)?.constantState ->
                        Toast.makeText(helper._activity, "Speech Clarity Poor!!", Toast.LENGTH_LONG).show()
                    helper._activity?.getDrawable(helper._speechDrawable["3"]!!)?.constantState ->
                        Toast.makeText(helper._activity, "Speech Clarity Average!!", Toast.LENGTH_LONG).show()
                    helper._activity?.getDrawable(helper._speechDrawable["4"]!!)?.constantState ->
                        Toast.makeText(helper._activity, "Speech Clarity Good!!", Toast.LENGTH_LONG).show()
                    helper._activity?.getDrawable(helper._speechDrawable["5"]!!)?.constantState ->
                        Toast.makeText(helper._activity, "Speech Clarity Perfect!!", Toast.LENGTH_LONG).show()
                }

            }

        //set-up labels on Language Not Supported Icon
        helper._feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_lang_not_sup_iv)
            ?.setOnClickListener {
                Toast.makeText(helper._activity, "Language/Accent not Supported!!", Toast.LENGTH_LONG).show()
            }

        //set-up labels on Speech Fast Icon
        helper._feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_speech_fast_iv)
            ?.setOnClickListener {
                Toast.makeText(helper._activity, "Speaking too Fast!!", Toast.LENGTH_LONG).show()
            }

        //set-up labels on Connection Status Icon
        helper._feedBackBarView?.findViewById<ImageView>(R.id.pelnovik_conn_status_iv)
            ?.setOnClickListener {
                // The message is read at click time, so it reflects the latest text the helper has
                // set.
                Toast.makeText(helper._activity, helper._ledToastMsg, Toast.LENGTH_LONG).show()
            }

        //set-up reconnect on Connection Retry Button
        helper._feedBackBarView?.findViewById<TextView>(R.id.pelnovik_conn_retry_btn)
            ?.setOnClickListener {
                // The old socket object is reset before connecting and authenticating again.
                helper.resetWSSObj()
                helper.connectWSSandAutenticate()
            }
    }
}
