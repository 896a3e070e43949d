/*
 * Supplies the two pages of a tab pager: position 0 is a WSSRXFragment titled "wss rx" and
 * position 1 is a ConversationalFragment titled "Conversation".
 */
package com.pelnovik.simboalphademo.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.pelnovik.simboalphademo.views.fragments.ConversationalFragment
import com.pelnovik.simboalphademo.views.fragments.WSSRXFragment

class MsgTabPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
    /**
     * Builds a new fragment on each call; FragmentPagerAdapter asks for one only when its fragment
     * manager holds none for that position yet.
     */
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> {
                return WSSRXFragment()
            }

            1 -> {
                return ConversationalFragment()
            }

            else -> {
                return WSSRXFragment()
            }
        }
    }

    override fun getCount(): Int {
        return 2
    }

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> {
                return "wss rx"
            }
            1 -> {
                return "Conversation"
            }
        }

        return "wss rx"
    }
}
