/*
 * Pages a ride's screen across two fixed tabs: position 0 is the ride details, which also gets the
 * canRating flag, and every other position is the ride history. getItem builds a new fragment each
 * time it is called.
 */
package net.midemex.adapter

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import net.midemex.R
import net.midemex.fragments.RideDetailsFragment
import net.midemex.fragments.RideHistoricFragment
import net.midemex.model.RidesModel

class RideDetailsTabsAdapter(
  fm: FragmentManager, private val ride: RidesModel,
  private val canRating: Boolean, private val activity: Activity
) : FragmentPagerAdapter(fm) {
  override fun getItem(position: Int): Fragment {
    return when (position) {
      0 -> RideDetailsFragment(ride, activity, canRating)
      else -> RideHistoricFragment(ride, activity)
    }
  }

  override fun getPageTitle(position: Int): CharSequence {
    return when (position) {
      0 -> activity.resources.getString(R.string.ride)
      else -> activity.resources.getString(R.string.historic)
    }
  }

  override fun getCount(): Int {
    // Fixed at two, matching the 0/else branches of getItem and getPageTitle.
    return 2
  }
}
