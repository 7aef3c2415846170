/*
 * An address picker with three tabs, all built on the one address model that the "type" extra
 * chooses. A search typed in the action bar opens MoreResultsActivity with the same type. A result
 * picked there is passed straight back to this screen's caller, and this screen then closes.
 * Leaving by the home button closes it with no result set.
 */
package net.midemex.ui.address

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import kotlinx.android.synthetic.main.activity_ride_details.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.fragments.FavoritesFragment
import net.midemex.fragments.HistoricFragment
import net.midemex.fragments.NearFragment
import net.midemex.model.AddressModel
import net.midemex.ui.moreResults.MoreResultsActivity
import net.midemex.util.Constants

/**
 * The tabs answer the caller themselves with result 5; a pick in MoreResultsActivity comes back
 * here as 37 and is handed on as 5.
 */
class AddressActivity : AppCompatActivity(), AddressMvpView {

    private lateinit var mAddressPresenter: AddressPresenter<AddressMvpView>
    private var type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        mAddressPresenter = AddressPresenter((application as MvpApp).dataManager)
        mAddressPresenter.onAttach(this)

        type = intent.getStringExtra("type")
        // As in MoreResultsActivity, any type other than "init" selects the destination address.
        val addressModel: AddressModel = if (type == "init")
            (application as MvpApp).initAddressModel
        else
            (application as MvpApp).destinationAddressModel

        // The fragments are built once here, and the adapter below hands back these same instances
        // instead of making new ones.
        val fragments = listOf<Fragment>(
            NearFragment.newInstance(addressModel, "ll", this),
            HistoricFragment(addressModel),
            FavoritesFragment.newInstance(addressModel))
        val titles = listOf(R.string.near_you, R.string.historic, R.string.favorites)

        // With three pages, a limit of 2 keeps every tab's fragment alive whichever tab is shown.
        viewpager_ride.offscreenPageLimit = 2
        viewpager_ride.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]
            override fun getCount(): Int = fragments.size
            override fun getPageTitle(position: Int): CharSequence = getString(titles[position])
        }
        tabs_ride.setupWithViewPager(viewpager_ride)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The search box is built in code and set as the action view of a menu item that is always
        // shown.
        val searchView = SearchView(this)
        searchView.queryHint = getString(R.string.type_to_search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning true tells SearchView the submit is handled, so it launches no search
                // intent of its own.
                openMoreResults(query)
                return true
            }

            // Returning false leaves typing to SearchView's default handling, so nothing is
            // searched before a submit.
            override fun onQueryTextChange(newText: String): Boolean = false
        })
        menu.add(R.string.type_to_search).apply {
            actionView = searchView
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    internal fun openMoreResults(searchText: String) {
        val moreIntent = Intent(this, MoreResultsActivity::class.java)
        moreIntent.putExtra("type", type)
        moreIntent.putExtra("searchText", searchText)
        moreIntent.putExtra("radius", 50000)
        startActivityForResult(moreIntent, Constants.REQUEST_MORE_RESULTS_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a MoreResults request that returns its success code with data is forwarded. A
        // cancelled search leaves this screen open.
        if (requestCode == Constants.REQUEST_MORE_RESULTS_CODE && resultCode == Constants.RESULT_MORE_RESULTS_CODE && data != null) {
            // The picked address Intent goes back unchanged, under this screen's own result code.
            setResult(Constants.RESULT_ADDRESS_CODE, data)
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            // Finishing here sets no result, so the caller sees RESULT_CANCELED.
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }
}
