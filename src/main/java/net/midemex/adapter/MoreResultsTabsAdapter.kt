/*
 * Supplies three pager tabs about one address: more results, nearby locations and a Google search.
 * The fragments are built once in the constructor and kept in a list, so getItem returns the same
 * instance for a position every time. Tabs 1 and 2 load their content only when getStartFunction
 * is called for their position and the fragment reports it has not loaded yet.
 */
package net.midemex.adapter

import android.app.Activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

import net.midemex.R
import net.midemex.fragments.GoogleSearchFragment
import net.midemex.fragments.MoreResultsFragment
import net.midemex.fragments.NearFragment
import net.midemex.model.AddressModel

class MoreResultsTabsAdapter (fm: FragmentManager, private val address: AddressModel, private val activity: Activity):
    FragmentPagerAdapter(fm) {

    private val fragments = ArrayList<Fragment>()

    /**
     * The order of these adds fixes the positions that getPageTitle and getStartFunction rely on:
     * 0 more results, 1 nearby, 2 Google.
     */
    init{
        fragments.add(MoreResultsFragment(address, activity))
        fragments.add(NearFragment(address, "query", activity))
        fragments.add(GoogleSearchFragment(address, activity))
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Positions 0 and 1 take their titles from string resources, and any other position shows the
     * fixed text "Google".
     */
    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> activity.resources.getString(R.string.more_results_title)
            1 -> activity.resources.getString(R.string.locations)
            else -> "Google"
        }


    }

    // Loads the tab's content the first time it is shown
    fun getStartFunction(position: Int) {

        // Position 0 has no branch, so nothing is started for it here; the casts match the
        // fragment types added in init at positions 1 and 2.
        when(position) {
            1 -> {
                val fragment = fragments[position] as NearFragment
                if (!fragment.isLoaded)
                    fragment.getNearbyPlaces()
            }

            2 -> {
                val fragment = fragments[position] as GoogleSearchFragment
                if (!fragment.isLoaded)
                    fragment.getPlaces()
            }
        }
    }

}
