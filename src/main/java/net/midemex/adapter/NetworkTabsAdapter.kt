/*
 * Provides two pager tabs, each a NetworkFragment given the activity and a mode string, "near" for
 * the first and "all" for the second, with titles taken from string resources.
 */
package net.midemex.adapter

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import net.midemex.R
import net.midemex.fragments.NetworkFragment

class NetworkTabsAdapter(fm: FragmentManager, private val activity: Activity): FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {

        // A new fragment is created on each call; position 0 gets "near" and any other position
        // gets "all", and getCount limits the positions to 0 and 1.
        return when (position) {
            0 -> NetworkFragment(activity, "near")

            else -> NetworkFragment(activity, "all")
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 ->  activity.resources.getString(R.string.near_you)
            else ->  activity.resources.getString(R.string.all)
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
