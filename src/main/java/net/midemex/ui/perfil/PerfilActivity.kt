/*
 * Shows the user's profile in tabs. onCreate wires the data manager and a UserService, then
 * fetches the profile data. On success, checkPerfil builds the tab adapter, drops tabs according
 * to login mode and password flags, and attaches it to the view pager and tab strip. On failure,
 * only a toast appears.
 */
package net.midemex.ui.perfil

import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.adapter.PerfilTabsAdapter
import net.midemex.data.DataManager
import net.midemex.model.LoginModel
import net.midemex.model.PersonalDataModel
import net.midemex.service.UserService

class PerfilActivity : AppCompatActivity(), PerfilMvpView {

    private lateinit var fragmentAdapter: PerfilTabsAdapter

    private lateinit var userService: UserService

    lateinit var dataManager: DataManager

    /**
     * Stays an empty model until the fetch succeeds, and then the first returned element replaces
     * it.
     */
    var userData : PersonalDataModel = PersonalDataModel()

    private val TAG = "TAG_PERSONAL_ACT"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)

        dataManager = (application as MvpApp).dataManager

        val configService = (application as MvpApp).configService

        userService = UserService(dataManager, configService)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // The tabs are set up only from the fetch callback, so the pager stays empty until the
        // service answers.
        getPerfilData()
    }

    private fun getPerfilData() {
        userService.getPerfilData {
            if(!it.success){
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }else{
                // A successful reply must carry at least one element here.
                userData = it.dataList[0] as PersonalDataModel
                checkPerfil()
            }
        }
    }

    private fun checkPerfil(){
        fragmentAdapter = PerfilTabsAdapter(supportFragmentManager, this, userData, userService)

        val dataLogin: LoginModel = dataManager.dataLogin

        // True only in logged-in mode, with stSenhaPortal 1, a login type other than "anonimo" and
        // cdTipoLoginOrigem neither 2 nor 3. loggedInMode must be non-null, or !! throws.
        val confirmationOptions = if (dataManager.loggedInMode!! &&
            userData.stSenhaPortal == 1 &&
                dataLogin.tipoLogin != "anonimo" &&
                userData.cdTipoLoginOrigem != 2 &&
                userData.cdTipoLoginOrigem != 3) {
            true
        } else {
            false
        }

        // Outside logged-in mode this is false, whatever stSenhaAutorizacao holds.
        val hasAuthorizationPassword = if (dataManager.loggedInMode!!) {
            userData.stSenhaAutorizacao == 1
        } else {
            false
        }

        // Each failed check calls remove once, so failing both checks calls it twice, all before
        // the adapter is attached.
        if (!hasAuthorizationPassword) {
            fragmentAdapter.remove()
        }

        if(!confirmationOptions) {
            fragmentAdapter.remove()
        }

        val viewPager = findViewById<ViewPager>(R.id.viewpager_ride)
        viewPager.adapter = fragmentAdapter
        // Links the tab strip to the same pager that was just given the adapter, so the tab titles
        // come from that adapter.
        findViewById<TabLayout>(R.id.tabs_ride).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager_ride))

    }

    /**
     * The toolbar up arrow closes the screen and reports the event as handled; any other item goes
     * to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
