/*
 * Shows raw websocket messages as a growing log in a single EditText. The field starts with the
 * "Processing....." placeholder. displayWSSMsg replaces that placeholder or appends a new message
 * after a blank line, and clearWSSText and resetProcessingWSSText empty the field or restore the
 * placeholder. Each method uses view!!, so it needs the fragment's view to exist.
 */
package com.pelnovik.simboalphademo.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.pelnovik.simboalphademo.R

class WSSRXFragment : Fragment(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wss_rx, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<EditText>(R.id.wss_msg_txt).setText("Processing.....")
    }
    fun displayWSSMsg(msg: String) {
        var currentMsg = view!!.findViewById<EditText>(R.id.wss_msg_txt).text.toString()
        // Comparing with the exact placeholder means the first message replaces it. After that,
        // for example, "A" then "B" gives "WSS RX:- A\n\nWSS RX:- B".
        if(currentMsg =="Processing.....")
            view!!.findViewById<EditText>(R.id.wss_msg_txt).setText("WSS RX:- $msg")
        else if(currentMsg.length>0)
            view!!.findViewById<EditText>(R.id.wss_msg_txt).setText("$currentMsg\n\nWSS RX:- $msg")
        else
            view!!.findViewById<EditText>(R.id.wss_msg_txt).setText("WSS RX:- $msg")

        // Moves the cursor after the last character, so the newest message is at the caret.
        view!!.findViewById<EditText>(R.id.wss_msg_txt).setSelection(view!!.findViewById<EditText>(R.id.wss_msg_txt).text.length);
    }


    fun clearWSSText() {
        view!!.findViewById<EditText>(R.id.wss_msg_txt).setText("")
    }

    /**
     * With no view, view!! throws NullPointerException, which is caught here, so this call does
     * nothing in that case. clearWSSText throws instead.
     */
    fun resetProcessingWSSText(){
        try {
            view!!.findViewById<EditText>(R.id.wss_msg_txt)
                .setText("Processing.....")
        } catch (e: NullPointerException) {
            // Ignore if the view is not available
        }
    }

}
