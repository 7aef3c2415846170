/*
 * Tells the adapter which page became selected by calling getStartFunction with its position.
 * Scrolling and scroll-state events do nothing.
 */
package net.midemex.ui.moreResults

import androidx.viewpager.widget.ViewPager
import net.midemex.adapter.MoreResultsTabsAdapter

class PageChangeListener(private val adapter: MoreResultsTabsAdapter) : ViewPager.OnPageChangeListener {

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        adapter.getStartFunction(position)
    }
}
