/*
 * Shows the user's in-progress rides in a list and hands the chosen ride's id back to the screen
 * that started it. onCreate builds the presenter from the app's DataManager, attaches itself as
 * the view and then asks the presenter to load. The presenter fills the RecyclerView, and a tap on
 * a ride comes back through closeRunning, which sets the result and finishes.
 */
package net.midemex.ui.running

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class RunningActivity : AppCompatActivity(), RunningMvpView{

    private lateinit var mRunningPresenter: RunningPresenter<RunningMvpView>
    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)

        //Setting padding to RecyclerView
        val listView = findViewById<RecyclerView>(R.id.list_recyclerview)
        // Padding values are raw pixels, not dp, so the visible gap changes with screen density.
        listView.setPadding(28, 28, 28, 28)

        dataManager = (application as MvpApp).dataManager
        mRunningPresenter = RunningPresenter(dataManager)
        // Attach before loading so a tapped ride can reach closeRunning on this activity.
        mRunningPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        getRunningRides()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for the home arrow; every other item returns the superclass result above.
        return true
    }

    private fun getRunningRides() {
        mRunningPresenter.getRunningRides(this@RunningActivity)
    }

    override fun closeRunning(msg: String, idRide: Int) {

        val intent = Intent()
        // The id travels as a String extra, so the receiver must read it as a string and parse it;
        // msg is not used.
        intent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, intent)
        finish()

    }

}
