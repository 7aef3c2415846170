/*
 * Sets up a tabbed screen. It takes the shared DataManager and config service from MvpApp, builds
 * a UserService from them, and binds a NetworkTabsAdapter to a ViewPager that also feeds the
 * TabLayout. The action bar's up button finishes the activity.
 */
package net.midemex.ui.network

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.NetworkTabsAdapter
import net.midemex.data.DataManager
import net.midemex.service.UserService

class NetworkActivity : AppCompatActivity(),NetworkMvpView {
    private lateinit var fragmentAdapter: NetworkTabsAdapter
    private lateinit var userService : UserService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        // This must be assigned before UserService is built below, because that constructor reads
        // this lateinit field.
        dataManager = (application as MvpApp).getDataManager()
        val configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        fragmentAdapter = NetworkTabsAdapter(supportFragmentManager, this)

        findViewById<ViewPager>(R.id.viewpager_ride).setAdapter(fragmentAdapter)
        // setupWithViewPager builds the tabs from the pager's adapter, so the adapter has to be
        // set first.
        findViewById<TabLayout>(R.id.tabs_ride).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager_ride))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // DataManager reference
    lateinit var dataManager: DataManager
}
