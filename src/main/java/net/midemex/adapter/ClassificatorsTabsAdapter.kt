/*
 * Pages form fragments in tabs, titled by their order ("1º Aut.", "2º Aut.", and so on). Adding or
 * removing keeps the titles and the fragments in step at the end of the lists, then refreshes the
 * pager.
 */
package net.midemex.adapter

import android.app.Activity

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

import net.midemex.fragments.ClassificatorFormFragment

class ClassificatorsTabsAdapter(fm: FragmentManager, private val activity: Activity)
    : FragmentPagerAdapter(fm) {

    private val tabNames: ArrayList<String> = ArrayList()
    private val fragments: ArrayList<ClassificatorFormFragment> = ArrayList()

    fun add(fragment: ClassificatorFormFragment) {

        // 1º Aut.
        // 2º Aut.
        // 3º Aut.
        val tabName = (fragments.size + 1).toString() + "º Aut."
        tabNames.add(tabName)

        fragments.add(fragment)
        notifyDataSetChanged()
    }

    fun remove() {
        // This needs at least one tab. Titles are removed first, because count reads the
        // fragments' size, so both removals use the same last index.
        tabNames.removeAt(count - 1)
        fragments.removeAt(count - 1)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): ClassificatorFormFragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabNames[position]
    }
}
