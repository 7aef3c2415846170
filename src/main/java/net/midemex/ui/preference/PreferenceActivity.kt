/*
 * Hosts the preference list screen. onCreate builds a PreferencePresenter from the application's
 * DataManager, attaches this activity as its view, and then asks the presenter to load preferences
 * into this activity's layout. Both the back press and the toolbar home button set
 * Constants.RESULT_PREFERENCE_CODE with an empty Intent before closing, so the caller gets the
 * same result either way.
 */
package net.midemex.ui.preference

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class PreferenceActivity : AppCompatActivity(), PreferenceMvpView {

    private lateinit var mPreferencePresenter: PreferencePresenter<PreferenceMvpView>
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)

        dataManager = (application as MvpApp).getDataManager()
        mPreferencePresenter = PreferencePresenter<PreferenceMvpView>(dataManager)
        mPreferencePresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Runs last, after setContentView, because the presenter looks up the RecyclerView in this
        // activity's content view.
        getPreferences()
    }

    override fun onBackPressed() {
        val intent = Intent()
        // Result code the caller expects when returning from the preference screen
        setResult(Constants.RESULT_PREFERENCE_CODE, intent)
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar up arrow. It returns true so the event counts as handled and the
            // superclass is not called.
            android.R.id.home -> {
                val intent = Intent()
                setResult(Constants.RESULT_PREFERENCE_CODE, intent)
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun getPreferences() {
        mPreferencePresenter.getPreferences(this)
    }
}
