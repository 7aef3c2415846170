/*
 * Shows the rating screen for one ride. On create it builds a presenter from the application's
 * data manager and config service, attaches this activity as its view, reads the ride id and
 * optional ride details from the launching intent, then asks the presenter for rating options.
 */
package net.midemex.ui.rating

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.RideDetailModel

class RatingActivity: AppCompatActivity(), RatingMvpView {

    private lateinit var dataManager: DataManager
    private lateinit var mRatingPresenter: RatingPresenter<RatingMvpView>
    private var selectedId: Int = -1
    var objectDetails: RideDetailModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)

        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        mRatingPresenter = RatingPresenter(dataManager, configService)
        // The presenter is attached before getRatingOptions runs at the end of onCreate.
        mRatingPresenter.onAttach(this)

        // A missing "idRide" extra gives 0.
        val idRide = intent.getIntExtra("idRide", 0)
        // When the extra is absent, objectDetails stays null and the presenter receives that null.
        if(null != intent.getSerializableExtra("objectDetails"))
            objectDetails = intent.getSerializableExtra("objectDetails") as RideDetailModel

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        getRatingOptions(idRide)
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

    private fun getRatingOptions (idRide: Int) {
        mRatingPresenter.getRatingOptions(this, idRide, objectDetails)
    }
}
