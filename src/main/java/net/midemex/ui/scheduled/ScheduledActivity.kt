/*
 * Shows the list of scheduled rides in a recycler view and hands the loading to the presenter,
 * passing it this activity. The presenter reports back through closeRunning, which returns the
 * ride id to the caller and closes this screen. Whenever a launched screen comes back with the
 * scheduled result code, the list is loaded again.
 */
package net.midemex.ui.scheduled

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_recycleview.*
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class ScheduledActivity : AppCompatActivity(), ScheduledMvpView {

    private lateinit var mScheduledPresenter: ScheduledPresenter<ScheduledMvpView>
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recycleview)
        // setPadding takes raw pixels, so this spacing changes with screen density.
        list_recyclerview.setPadding(28, 28, 28, 28)

        dataManager = (application as MvpApp).dataManager
        mScheduledPresenter = ScheduledPresenter(dataManager)
        mScheduledPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        getScheduledRides()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    private fun getScheduledRides() {
        mScheduledPresenter.getScheduledRides(this)
    }


    override fun closeRunning(msg: String, idRide: Int) {
        val returnIntent = Intent()
        // The id is sent as a string, so the receiver must read it with getStringExtra.
        returnIntent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, returnIntent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("TAG_SCHEDULE", "onActivityResult " + resultCode)
        // The request code isn't checked, and any other result code leaves the list unchanged.
        if (resultCode == Constants.RESULT_SCHEDULED_CODE) {
            getScheduledRides()
        }
    }

}
