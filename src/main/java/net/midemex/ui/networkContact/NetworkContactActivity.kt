/*
 * Shows details for one entry. It reads the cdPessoa extra and attaches a NetworkContactPresenter
 * built on the app's DataManager. The presenter then loads the data and writes it straight into
 * this activity's views.
 */
package net.midemex.ui.networkContact

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager

class NetworkContactActivity :AppCompatActivity(), NetworkContactMvpView {
    private lateinit var dataManager: DataManager

    private lateinit var mNetworkContactPresenter: NetworkContactPresenter<NetworkContactMvpView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_contact)

        dataManager = (application as MvpApp).getDataManager()

        mNetworkContactPresenter = NetworkContactPresenter<NetworkContactMvpView>(dataManager)
        mNetworkContactPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        // Falls back to 0 when the extra is absent, and that 0 is still sent as cdPessoaFilial.
        var cdPessoa = intent.getIntExtra("cdPessoa", 0)

        // Passes itself so the presenter can reach both the application and the views.
        mNetworkContactPresenter.getNetworkInfo(cdPessoa,this)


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
}
