/*
 * Pages the profile screen across three fragments: personal information and two password fragments
 * that differ only by the "portal" or "aut" argument. fragments and tabNames are filled in the
 * same order, so index i of one matches index i of the other, and getCount takes the fragment
 * list's size.
 */
package net.midemex.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import net.midemex.R
import net.midemex.fragments.PersonalInfFragment
import net.midemex.fragments.PersonalPassFragment
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService

class PerfilTabsAdapter(fm: FragmentManager, activity: Activity, userData: PersonalDataModel, userService: UserService) : FragmentPagerAdapter(fm) {
  private val fragments = ArrayList<Fragment>()
  private val tabNames = ArrayList<String>()
  /**
   * Drops the last tab from both lists and refreshes the pager; when no tabs are left,
   * removeAt(-1) throws.
   */
  fun remove() {
    tabNames.removeAt(count - 1)
    fragments.removeAt(count - 1)
    notifyDataSetChanged()
  }

  override fun getItem(position: Int): Fragment {
    return fragments[position]
  }

  override fun getCount(): Int {
    return fragments.size
  }

  override fun getPageTitle(position: Int): CharSequence {
    return tabNames[position]
  }

  init {
    fragments.add(PersonalInfFragment(activity, userData, userService))
    fragments.add(PersonalPassFragment(activity, userData, userService, "portal"))
    fragments.add(PersonalPassFragment(activity, userData, userService, "aut"))
    tabNames.add(activity.resources.getString(R.string.personal_info))
    tabNames.add(activity.resources.getString(R.string.app_password))
    tabNames.add(activity.resources.getString(R.string.aut_password))
  }
}
