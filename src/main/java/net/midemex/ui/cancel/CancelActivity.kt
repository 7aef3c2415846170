/*
 * Screen where the user picks a cancellation reason from a list and confirms cancelling a ride. It
 * builds a CancelPresenter from the app's DataManager, attaches itself, and asks the presenter to
 * fill the list. The button, or Enter in the motive field, hands the ride id and the chosen row
 * position to the presenter, which finishes the screen on success.
 */
package net.midemex.ui.cancel

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.util.Constants

class CancelActivity : AppCompatActivity(), CancelMvpView {

    private lateinit var mCancelPresenter: CancelPresenter<CancelMvpView>
    private lateinit var dataManager: DataManager
    /**
     * Row position of the chosen reason; -1 means none is chosen, which makes cancelRide show a
     * toast instead of sending.
     */
    private var selectedId = -1

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel)
        dataManager = (application as MvpApp).dataManager
        mCancelPresenter = CancelPresenter(dataManager)
        mCancelPresenter.onAttach(this)

        // Ride id from the starting intent; 0 if the extra is absent.
        val idRide = intent.getIntExtra("idRide", 0)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        //Clicks
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            cancelRide(idRide)
        }
        findViewById<ListView>(R.id.list_view).setOnItemClickListener { parent, view, position, id ->
            selectedId = position
        }
        // Only the release of Enter triggers a cancel and is reported handled; other keys return
        // false so typing goes on.
        findViewById<EditText>(R.id.textMotive).setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                cancelRide(idRide)
                true
            } else {
                false
            }
        }

        // Called after onAttach; the presenter keeps this activity for the later cancel call.
        getCancelOptions()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    //Methods
    private fun getCancelOptions() {
        mCancelPresenter.getCancelOptions(this)
    }

    private fun cancelRide(idRide: Int) {
        if (selectedId == -1)
            Toast.makeText(
                 this,
                 resources.getString(R.string.select_reason),
                     Toast.LENGTH_SHORT
            ).show()
        else {
            // The position indexes the presenter's reason list, which is built in row order:
            // tapping the third row sends reason entry 2.
            mCancelPresenter.cancelRide(this, idRide, selectedId)
        }
    }

    override fun closeRunning(msg: String, idRide: Int) {
        val intent = Intent()
        intent.putExtra("idRide", idRide.toString())
        setResult(Constants.RESULT_IN_PROGRESS_CODE, intent)
        finish()
    }
}
