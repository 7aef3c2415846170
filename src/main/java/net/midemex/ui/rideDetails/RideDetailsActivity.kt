/*
 * Shows a ride's details in tabs. The ride arrives as JSON in the intent and is parsed with Gson
 * into RidesModel. It is then handed, with the canRating flag, to a tabs adapter that drives a
 * ViewPager linked to a TabLayout. The Up button closes the screen.
 */
package net.midemex.ui.rideDetails

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.RideDetailsTabsAdapter
import net.midemex.data.DataManager
import net.midemex.model.RidesModel

class RideDetailsActivity: AppCompatActivity(), RideDetailsMvpView {

    private var mRideDetailsPresenter: RideDetailsPresenter<RideDetailsMvpView>? = null
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        dataManager = (application as MvpApp).dataManager

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val rideJson = intent.getStringExtra("ride")
        val ride = Gson().fromJson(rideJson, RidesModel::class.java)
        // When the extra is absent, rating defaults to allowed (true).
        val canRating  = intent.getBooleanExtra("canRating", true)

        val viewPager = findViewById<ViewPager>(R.id.viewpager_ride)
        val tabs = findViewById<TabLayout>(R.id.tabs_ride)

        val adapter = RideDetailsTabsAdapter(supportFragmentManager, ride, canRating, this)
        viewPager.setAdapter(adapter)
        // This runs after the adapter is set so the TabLayout builds its tabs from the adapter's
        // pages.
        tabs.setupWithViewPager(viewPager)
    }

    /**
     * The Up arrow closes the screen, and other items get the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.getItemId()) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
    }

}
