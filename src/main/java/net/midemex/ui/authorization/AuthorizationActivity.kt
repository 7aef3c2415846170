/*
 * Shows the authorization list screen. onCreate builds the presenter from the app's data manager
 * and config service, attaches this view to it, then asks it to load the list. The presenter fills
 * the list and calls closeAuth when an item is chosen. The clear button resets the authorization
 * with an empty model and then closes the same way. Every close returns RESULT_LOGIN_CODE with an
 * "updateMenu" flag so the caller can refresh.
 */
package net.midemex.ui.authorization

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.AutorizationsModel
import net.midemex.service.UserService
import net.midemex.util.Constants

class AuthorizationActivity : AppCompatActivity(), AuthorizationMvpView  {

    private lateinit var mAuthorizationPresenter: AuthorizationPresenter<AuthorizationMvpView>

    private lateinit var dataManager: DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_authorization)

        dataManager = (application as MvpApp).dataManager
        val configService = (application as MvpApp).configService
        mAuthorizationPresenter = AuthorizationPresenter<AuthorizationMvpView>(dataManager, configService)
        // Attach must come before loading, because the presenter's click handler calls closeAuth
        // through mvpView!!.
        mAuthorizationPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val btnClear = findViewById<AppCompatButton>(R.id.buttonRemoveAuth)

        btnClear.setOnClickListener {
            // Passes a fresh empty AutorizationsModel, so the change goes through the same
            // UserService call that a tapped list item uses.
            UserService(dataManager, configService).changeAuthorization(AutorizationsModel(), null, true)
            closeAuth("")
        }

        // Runs after setContentView, because the presenter looks up list_recyclerview in this
        // activity.
        getAuthorizations()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow finishes without setting a result, unlike closeAuth.
            android.R.id.home -> {
                finish()
                return true
            }

        }

        return super.onOptionsItemSelected(item)
    }

    private fun getAuthorizations() {
        mAuthorizationPresenter.getAuthorizations(this)
    }

    /**
     * msg is not read, so every caller gets the same result and extra.
     */
    override fun closeAuth(msg: String) {
        val closeIntent = Intent()

        closeIntent.putExtra("updateMenu", true)
        setResult(Constants.RESULT_LOGIN_CODE, closeIntent)
        finish()
    }
}
