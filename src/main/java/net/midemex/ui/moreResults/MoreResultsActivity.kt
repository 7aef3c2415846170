/*
 * Shows a tabbed pager of further results for either the start or the destination address, using
 * the address model kept on the application object. The adapter is built from that model, then
 * attached to the pager, the tabs and a page-change listener, and the up arrow closes the screen.
 */
package net.midemex.ui.moreResults

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_more_results.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.MoreResultsTabsAdapter
import net.midemex.model.AddressModel

class MoreResultsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_more_results)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // A type extra other than "init", or a missing one, selects the destination model.
        val addressModel: AddressModel = if (intent.getStringExtra("type") == "init")
            (application as MvpApp).initAddressModel
        else
            (application as MvpApp).destinationAddressModel
        val adapter = MoreResultsTabsAdapter(supportFragmentManager, addressModel, this)
        // Keeps up to three pages on each side of the current one alive instead of recreating them
        // when swiped back to.
        viewpager_ride.offscreenPageLimit = 3
        viewpager_ride.adapter = adapter
        tabs_ride.setupWithViewPager(viewpager_ride)
        viewpager_ride.addOnPageChangeListener(PageChangeListener(adapter))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home/up arrow finishes this activity rather than navigating to a parent screen,
            // and returning true marks the event as handled.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
