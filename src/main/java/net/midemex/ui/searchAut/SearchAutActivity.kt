/*
 * Shows a search box and a list of options for one form field, which the activity identifies by
 * the currentPage and index extras of its launching intent. It attaches a SearchAutPresenter built
 * on the application's DataManager. Each pause in typing, and the first display, calls
 * getSearchAuts so the presenter rebuilds the list. The presenter sets the result and finishes the
 * activity when a row is picked.
 */
package net.midemex.ui.searchAut

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager

/**
 * The suppression covers deprecated calls such as the no-argument Handler constructor.
 */
@Suppress("DEPRECATION")
class SearchAutActivity : AppCompatActivity(), SearchAutMvpView {

    /**
     * Together with index, selects the field in the presenter's
     * classificatorsFormService.arrayFormAut; both stay 0 when the extra is absent.
     */
    private var currentPage:Int = 0
    private var index:Int = 0

    /**
     * Built while the activity is constructed, so it is bound to the main thread's looper.
     */
    private var mHandler = Handler()

    private lateinit var mSearchAutPresenter: SearchAutPresenter<SearchAutMvpView>
    private lateinit var dataManager: DataManager

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_aut)

        dataManager = (application as MvpApp).dataManager

        mSearchAutPresenter = SearchAutPresenter(dataManager)
        mSearchAutPresenter.onAttach(this)

        currentPage    = intent.getIntExtra("currentPage", 0)
        index          = intent.getIntExtra("index", 0)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        findViewById<SearchView>(R.id.searchView).queryHint = resources.getString(R.string.type_to_search)

        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting starts no extra search, because text changes already trigger one.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Search only once typing has paused for 700 ms
                mHandler.removeCallbacksAndMessages(null)
                mHandler.postDelayed({
                    getSearchAuts(newText)
                }, 700)
                return false
            }

        })

        // Fills the list before any typing, using an empty search text.
        getSearchAuts("")

    }

    override
    fun onBackPressed() {
        super.onBackPressed()
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Leaving through the up arrow sets no result.
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun getSearchAuts(searchText:String) {
        mSearchAutPresenter.getSearchAuts(this, searchText, currentPage, index)
    }

}
