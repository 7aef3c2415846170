/*
 * Drives the forgot-password screen: a tap on the rescue button shows a progress dialog, builds a
 * request envelope from the typed email and a configured host, and hands it to the presenter. The
 * presenter answers through one of three view callbacks, and each of them first dismisses the same
 * dialog. A success with status "1" shows a toast and moves to the login screen after a one-second
 * delay. Any other non-error status opens the confirmation screen and passes the email on to it.
 */
package net.midemex.ui.forgot

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.login.LoginActivity

class ForgotActivity : AppCompatActivity(), ForgotMvpView {

    /**
     * Filled in onCreate from the application and read only in forgotPassword to look up the host
     * setting.
     */
    lateinit var configService: ConfigService

    private lateinit var mForgotPresenter: ForgotPresenter<ForgotMvpView>

    private lateinit var dialog: ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)

        val dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService

        mForgotPresenter = ForgotPresenter(dataManager)
        // Attaching here, before the button listener exists, means the presenter already has a
        // view when a response arrives.
        mForgotPresenter.onAttach(this)

        // Created once and reused for every attempt; show() happens per request and dismiss() in
        // each callback.
        dialog = ProgressDialog(this@ForgotActivity)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        findViewById<Button>(R.id.btnRescue).setOnClickListener {
            forgotPassword()
        }
    }

    /**
     * The toast appears at once, while a separate thread sleeps one second and then opens login
     * and finishes this activity so it leaves the back stack.
     */
    override fun openLoginActivity(msg: String) {
        dialog.dismiss()
        Toast.makeText(this@ForgotActivity,msg,Toast.LENGTH_SHORT).show()
        val thread = object : Thread() {
            override fun run() {
                try {
                    Thread.sleep(1000)
                    val iLogin = Intent(this@ForgotActivity, LoginActivity::class.java)
                    startActivity(iLogin)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
        thread.start()
    }

    /**
     * The email is read again from the field at callback time and sent under the extra key
     * "email"; this activity stays open, so back returns here.
     */
    override fun openConfirmationActivity() {
        dialog.dismiss()
        val iConf = Intent(this, ConfirmationActivity::class.java)
        iConf.putExtra("email", findViewById<EditText>(R.id.edtRescueEmail).text.toString())
        startActivity(iConf)
    }

    override fun errorResponse(msg: String) {
        dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun forgotPassword() {

        // The dialog stays up until the presenter calls one of the three view methods.
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        val email: EditText = findViewById(R.id.edtRescueEmail)

        var emailText = email.text

        // Uses the "link_perfil" setting when present, otherwise the fixed default host.
        val dnsPath = configService.getConfigWithName("link_perfil") ?: "https://portal.app.example"

        // The service expects the host without the scheme
        val params = mapOf(
                "dsEmail" to "$emailText",
                "dsDns" to dnsPath.replace("http://","").replace("https://",""))

        val genericModel = GenericModel()

        // The map goes into the envelope built by GenericModel; the keys dsEmail and dsDns are
        // what that builder receives.
        val envelope = genericModel.esqueceuaSenha(params)

        // Returns at once; the result comes back only through the view callbacks.
        mForgotPresenter.sendRequest(envelope)
    }

    /**
     * Reached through the up arrow enabled in onCreate and handled the same as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
