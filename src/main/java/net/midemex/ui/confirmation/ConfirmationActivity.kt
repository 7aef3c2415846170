/*
 * Lets a user ask for the account confirmation e-mail to be sent again, and reports the outcome.
 * onCreate attaches a ConfirmationPresenter built from the application's dataManager and reads the
 * address from the launching intent. The resend button runs forgotPassword, which builds the
 * request envelope and passes it to the presenter. The presenter answers through openLoginActivity
 * or errorResponse, and both close the progress dialog that was opened before the request.
 */
package net.midemex.ui.confirmation

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.ui.login.LoginActivity

class ConfirmationActivity : AppCompatActivity(), ConfirmationMvpView {
    lateinit var configService: ConfigService

    private lateinit var mConfirmationPresenter: ConfirmationPresenter<ConfirmationMvpView>
    private lateinit var dialog: ProgressDialog
    private lateinit var email: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation)

        // Both services come from the MvpApp application object, so the app's Application class
        // must be MvpApp or this cast throws.
        val dataManager = (this.application as MvpApp).dataManager
        configService = (this.application as MvpApp).configService

        mConfirmationPresenter = ConfirmationPresenter(dataManager)
        // Attaching here lets the presenter's network callbacks reach this activity through
        // mvpView.
        mConfirmationPresenter.onAttach(this)

        dialog = ProgressDialog(this)

        val extras = intent.extras
        if (extras != null && extras.containsKey("email")) {
            // forgotPassword reads email, so the launching intent must carry an "email" extra
            // before the resend button is pressed.
            email = extras.getString("email")!!
        }

        var toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        var btnResend: Button = findViewById<Button>(R.id.btnResend)

        btnResend.setOnClickListener {
            forgotPassword()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun openLoginActivity(msg: String) {
        dialog.dismiss()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
        // A background thread waits one second, which leaves the toast visible, then opens
        // LoginActivity and finishes this screen.
        object : Thread() {
            override fun run() {
                try {
                    sleep(1000)
                    val intent = Intent(this@ConfirmationActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }.start()
    }
    override fun errorResponse(msg: String) {
        dialog.dismiss()
        val toast = Toast.makeText(this, msg, Toast.LENGTH_LONG)
        toast.show()
    }


    private fun forgotPassword() {
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        // When there is no "link_perfil" value, the fixed fallback address is used instead.
        val url = configService.getConfigWithName("link_perfil")

        // The service expects the host without the URL scheme
        var dns = url ?: "https://portal.provider.example"
        dns = dns.replace("http://", "").replace("https://", "")
        // The map carries the address under "dsEmail" and the host under "dsDns" into
        // reenviarEmailConfirmacao.
        val map = mapOf(Pair("dsEmail", email), Pair("dsDns", dns))

        var genericModel = GenericModel()
        var model = genericModel.reenviarEmailConfirmacao(map)

        // The dialog stays up until the presenter calls one of the two view callbacks.
        mConfirmationPresenter.sendRequest(model)
    }
}
