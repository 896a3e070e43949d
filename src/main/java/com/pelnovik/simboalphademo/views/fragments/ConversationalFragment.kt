/*
 * Builds a chat-style log of websocket results, held as strings in msgList and shown by
 * ConversationalRecyclerAdapter. displaySTTMsg sends each message to a handler chosen by its type;
 * the handler appends entries of the form type + "@@@" + text, and the list is then refreshed and
 * scrolled to the end. STT handling uses isPreAsrOutputFinal so that a non-final result overwrites
 * the previous non-final one. PRS and CMD payloads are flattened into multi-line entries by
 * parseDataInFormatA, using the AppConstants.PRS description maps. onViewCreated must run before
 * displaySTTMsg or clearConvText, because both need recyclerAdapter and the view.
 */
package com.pelnovik.simboalphademo.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelnovik.simboalphademo.R
import com.pelnovik.simboalphademo.adapters.ConversationalRecyclerAdapter
import com.pelnovik.simboalphademo.utils.AppConstants

import org.json.JSONObject

class ConversationalFragment : Fragment() {

    /**
     * Set only in onViewCreated. Any earlier access throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerAdapter : ConversationalRecyclerAdapter
    /**
     * The adapter holds this same list instance, so changes here show up after a
     * notifyDataSetChanged call.
     */
    var msgList = ArrayList<String>()
    /**
     * True when the last STT entry in msgList is final. False means the last STT entry is a partial
     * result that the next STT result replaces.
     */
    var isPreAsrOutputFinal = true; //flag to handle STT msg formation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_stt, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerAdapter = ConversationalRecyclerAdapter(msgList)
        requireView().findViewById<RecyclerView>(R.id.conv_rv).adapter = recyclerAdapter
        requireView().findViewById<RecyclerView>(R.id.conv_rv).layoutManager = LinearLayoutManager(activity)
    }

    /**
     * @function to handle different websocket msgs
     */
    fun displaySTTMsg(data: JSONObject, type: String) {
        // These are independent checks. A type that matches none of them adds nothing, but the
        // list is still refreshed and scrolled.
        if (type == AppConstants.WSSRES.STT) {
            processSTTData(data, type)
        }
        if (type == AppConstants.WSSRES.PRS) {
            processPrsData(data,type)
        }
        if (type == AppConstants.WSSRES.CMD) {
            processCmdData(data,type)
        }

        recyclerAdapter.notifyDataSetChanged()
        view!!.findViewById<RecyclerView>(R.id.conv_rv).scrollToPosition(msgList.size - 1);
    }

    //To handle STT OP
    fun processSTTData(data: JSONObject, type: String)
    {
        // A "final" value that is not a JSON boolean makes this cast throw ClassCastException.
        val isFinal = data.getJSONObject(type).get("final") as Boolean
        var resultTxt = data.getJSONObject(type).get("txt").toString()
        resultTxt = resultTxt.trim()
        // Final texts shorter than 3 characters after trimming are dropped, and the flag is left
        // as it was. For example, a final "ok" adds nothing, and an earlier partial entry stays
        // replaceable.
        if (resultTxt.length < 3 && isFinal) {
            return;
        }
        if(!isFinal){
            resultTxt = resultTxt + "...."
        }

        // replace the previous partial result, if it is still in the list
        val preAsrIndex = msgList.indexOfLast { it.startsWith(formatMsg(type, "")) }
        if(!isPreAsrOutputFinal && preAsrIndex >= 0){
            msgList.removeAt(preAsrIndex)
        }
        msgList.add(formatMsg(type, resultTxt))
        isPreAsrOutputFinal = isFinal

    }

    //logic to handle Prs Outout
    fun processPrsData(data: JSONObject, type: String) {

        // Expects an array of objects, each with an "intent" string and a "data" array. Each data
        // object becomes its own list entry.
        val parseArr = data.getJSONArray(type)
        for (i in 0 until parseArr.length()) {
            val dataIntent = parseArr.getJSONObject(i).get("intent").toString()

            val parseDataArr = parseArr.getJSONObject(i).getJSONArray("data")
            for (j in 0 until parseDataArr.length())
            {
                val data = parseDataArr.getJSONObject(j)
                parseDataInFormatA(dataIntent,type, data)
            }
        }
    }

    //logic to handle Cmd Outout
    fun processCmdData(data: JSONObject, type: String) {

        // Each object's keys name arrays of data objects. The key serves as the intent for every
        // entry built from its array.
        val parseArr = data.getJSONArray(type)
        for (i in 0 until parseArr.length()) {
            val dataIntent = parseArr.getJSONObject(i)

            val keys = dataIntent.keys()

            while (keys.hasNext()) {
                val key = keys.next()

                val parseDataArr = dataIntent.getJSONArray(key)
                for (j in 0 until parseDataArr.length())
                {
                    val data = parseDataArr.getJSONObject(j)
                    parseDataInFormatA(key,type, data)
                }
            }

        }
    }

    /**
     * Builds a header, then one line per key other than "id". For example, intent "x" with data
     * {"id":1,"a":"b"} and no mapped descriptions gives "X:\nA - B".
     */
    fun parseDataInFormatA(data_intent: String, type: String, data: JSONObject) {
        var msg2Show =""
        msg2Show = if(AppConstants.PRS.intentDesc.containsKey(data_intent))
            AppConstants.PRS.intentDesc[data_intent]?.capitalize() +":"
        else
            data_intent.capitalize() +":"
        val keys = data.keys()
        while (keys.hasNext()) {
            val key = keys.next()

            if(key != "id") {
                val keyName = if(AppConstants.PRS.keyDesc.containsKey(key) )
                    AppConstants.PRS.keyDesc[key]!!.capitalize()
                else
                    key.capitalize()

                // toString turns numbers and nested JSON into text before the valueDesc lookup.
                val value = data.get(key).toString()

                val valName = if(AppConstants.PRS.valueDesc.containsKey(value) )
                    AppConstants.PRS.valueDesc[value]!!
                else
                    value

                val singleMsg = "$keyName - ${valName.capitalize()}"
                msg2Show += "\n$singleMsg"
            }
        }
        msgList.add(formatMsg(type, msg2Show))
    }



    fun formatMsg(msgType:String, msg: String): String {
        return msgType+ "@@@" + msg

    }

    /**
     * isPreAsrOutputFinal is not reset here. If the last result was partial, the next STT result
     * finds no matching entry and is simply appended.
     */
    fun clearConvText() {
        msgList.clear()
        recyclerAdapter.notifyDataSetChanged()
    }

}
