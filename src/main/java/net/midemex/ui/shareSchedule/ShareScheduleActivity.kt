/*
 * Shows shared-ride lists as tabs. A ShareListAdapter built with the fragment manager and data
 * manager supplies the pages of the view pager, and the tab bar follows the pager. The screen
 * closes on the up button and passes a scheduling result on to its fragments.
 */
package net.midemex.ui.shareSchedule

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_ride_details.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.ShareListAdapter
import net.midemex.data.DataManager
import net.midemex.util.Constants

class ShareScheduleActivity : AppCompatActivity() {

    lateinit var dataManager: DataManager
    private lateinit var fragmentAdapter: ShareListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)
        dataManager = (application as MvpApp).dataManager
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        fragmentAdapter = ShareListAdapter(supportFragmentManager, this, dataManager)
        viewpager_ride.adapter = fragmentAdapter
        // setupWithViewPager builds the tabs from the adapter's pages and keeps the selected tab
        // and page in sync.
        tabs_ride.setupWithViewPager(viewpager_ride)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up button finishes without setting a result.
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TAG_SCHEDULE", "shareACt onActivityResult $resultCode")
        // Only the result code is checked, so any screen finishing with 15 triggers a reload. The
        // registration in ShareRideActivity returns 15 on success. The retained pages get the
        // result and reload their lists with current data.
        if (resultCode == Constants.RESULT_SCHEDULED_CODE) {
            // Each attached fragment gets the request code, result code and data unchanged.
            supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
        }
    }
}
