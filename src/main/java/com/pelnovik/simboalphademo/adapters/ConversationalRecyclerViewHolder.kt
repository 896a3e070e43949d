/*
 * Holds the two message bubbles and the spacer of one conversation row, found once when the row is
 * inflated so that each bind only sets text and visibility.
 */
package com.pelnovik.simboalphademo.adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnovik.simboalphademo.R

class ConversationalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val conv_right = itemView.findViewById<TextView>(R.id.conv_right)
    val conv_left = itemView.findViewById<TextView>(R.id.conv_left)
    val conv_margin = itemView.findViewById<LinearLayout>(R.id.conv_margin)
}
