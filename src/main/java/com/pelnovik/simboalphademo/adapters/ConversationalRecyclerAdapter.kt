/*
 * Turns a list of "type@@@text" strings into chat rows: onBindViewHolder splits each entry at the
 * separator and capitalizes the text. STT entries go in the right-hand bubble, and PRS and CMD
 * entries go in the left-hand one. The row at the last position is drawn without its bottom
 * margin.
 */
package com.pelnovik.simboalphademo.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.pelnovik.simboalphademo.R
import com.pelnovik.simboalphademo.utils.AppConstants

class ConversationalRecyclerAdapter(private val msgList: ArrayList<String>) :
    RecyclerView.Adapter<ConversationalRecyclerViewHolder>() {
    override fun getItemCount(): Int {
        return msgList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationalRecyclerViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.conversational_item_layout, parent, false)
        return ConversationalRecyclerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ConversationalRecyclerViewHolder, position: Int) {
        // Holders are recycled, so the margin is first shown again; otherwise a holder that last
        // bound the final row would stay without it.
        holder.conv_margin.visibility = View.VISIBLE

        // Every entry needs the separator: "stt@@@hello" splits to ["stt", "hello"] and shows
        // "Hello", while an entry without it gives a single part and msgPair[1] throws.
        val msgPair = msgList.get(position).split("@@@")

        val msgType = msgPair[0]
        val msg = msgPair[1].capitalize()

        if (msgType == AppConstants.WSSRES.STT) {
            holder.conv_left.visibility = View.GONE
            holder.conv_right.visibility = View.VISIBLE
            holder.conv_right.text = msg
        }

        if (msgType == AppConstants.WSSRES.PRS || msgType == AppConstants.WSSRES.CMD) {
            holder.conv_right.visibility = View.GONE
            holder.conv_left.visibility = View.VISIBLE
            holder.conv_left.text = msg
        }

        // remove margin from last item
        if (position == msgList.size - 1) {
            holder.conv_margin.visibility = View.GONE
        }
    }
}
