/*
 * Signs the user in by one of four routes: the email and password form, Facebook, Google, or an
 * anonymous device login. Each route hands a request map to LoginPresenter, which answers through
 * the LoginMvpView callbacks. The form, Facebook and Google routes all meet in requestLogin, which
 * shows the shared progress dialog, records usedEmail and builds the map. Results from the Google
 * picker, the register screen and the Facebook SDK all come back through onActivityResult. On
 * success, openMainActivity closes this screen with RESULT_LOGIN_CODE and an updateMenu flag for
 * the caller.
 */
package net.midemex.ui.login

import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import kotlinx.android.synthetic.main.activity_login.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.model.GenericModel
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.forgot.ForgotActivity
import net.midemex.ui.register.RegisterActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

class LoginActivity : AppCompatActivity(), LoginMvpView {

    /**
     * Replaced on every Facebook or Google tap. It is lateinit, so onActivityResult checks
     * isInitialized before forwarding, because a result such as the register screen's can arrive
     * before either button was tapped.
     */
    lateinit var callbackManager: CallbackManager
    /**
     * Lets onActivityResult tell the Google picker's result apart from the register screen's,
     * which uses Constants.REQUEST_LOGIN_CODE.
     */
    private val RC_SIGN_IN: Int = 6
    private var googleSignInClient: GoogleSignInClient? = null
    private lateinit var mLoginPresenter: LoginPresenter<LoginMvpView>
    /**
     * Shared by every login route; each view callback dismisses it only if it is showing.
     */
    private lateinit var dialog: ProgressDialog
    /**
     * Set by requestLogin so openConfirmationActivity can pass the address on; stays empty after
     * an anonymous login.
     */
    var usedEmail: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The presenter must be attached before any button or key listener below can start a
        // login.
        mLoginPresenter = LoginPresenter((application as MvpApp).dataManager, (application as MvpApp).configService)
        mLoginPresenter.onAttach(this)

        dialog = ProgressDialog(this)

        toolbarLogin.title = resources.getString(R.string.login)

        toolbarLogin.setNavigationOnClickListener {
            onBackPressed()
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // Signing out first drops any cached Google account before the user picks one through the
        // sign-in intent.
        if (googleSignInClient != null)
            googleSignInClient!!.signOut()

        GoogleSignIn.getLastSignedInAccount(this)

        gmailButton.setOnClickListener {
            val signInIntent = googleSignInClient!!.signInIntent
            // Creating a CallbackManager here means onActivityResult also forwards the Google
            // result to it, besides handling it in the RC_SIGN_IN branch.
            callbackManager = CallbackManager.Factory.create()
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        fbButton.setOnClickListener {
            // Ends any current Facebook session before a new login starts.
            LoginManager.getInstance().logOut()
            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance()
                .logInWithReadPermissions(this, listOf("public_profile", "email"))

            // Each tap registers this callback on the newly created manager, which
            // onActivityResult feeds with the SDK result.
            LoginManager.getInstance().registerCallback(
                callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        val request =
                            GraphRequest.newMeRequest(loginResult.accessToken) { jsonObject, response ->
                                try {
                                    // Only a response carrying an id is used, sent with an empty
                                    // password and origin "2". JSONObject.get throws if email or
                                    // name is missing, and the catch below swallows that, so the
                                    // dialog never appears.
                                    if (jsonObject != null && jsonObject.has("id")) {
                                        requestLogin(
                                            jsonObject.get("email").toString(),
                                            "",
                                            "2",
                                            jsonObject.get("name").toString(),
                                            jsonObject.get("id").toString()
                                        )
                                    } else {
                                        Log.e("FBLOGIN_FAILD", jsonObject.toString())
                                    }
                                } catch (err: Exception) {
                                    err.printStackTrace()
                                }
                            }

                        // The fields parameter decides which Graph keys the callback above can
                        // read; executeAsync runs that callback later, off this call.
                        val parameters = Bundle()
                        parameters.putString("fields", "name,email,id,picture.type(large)")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        Log.e("MainActivity", "Facebook onCancel.")
                    }

                    override fun onError(error: FacebookException) {
                        Log.e("MainActivity", "Facebook onError.")
                        Log.e("MainActivity", error.message)
                    }
                })
        }

        btnLogin.setOnClickListener {
            verifyLogin()
        }

        txtLoginForgot.setOnClickListener {
            openForgotActivity()
        }

        txtLoginRegister.setOnClickListener { openRegisterActivity("", "", "", "") }

        txtLoginAnonymous.setOnClickListener { loginAnonymous() }

        // An absent key leaves the anonymous link visible. A present value hides it unless it
        // reads "true" in any letter case, so "false" or "yes" both hide it.
        val showAnonymousLogin: String? =
            (application as MvpApp).configService.getConfigWithName("mostrar_login_anonimo")

        if (showAnonymousLogin != null) {
            if (!showAnonymousLogin.toBoolean())
                txtLoginAnonymous.visibility = View.INVISIBLE
        }

        // Same rule as above, applied to both social buttons and the separator text.
        val showRedes: String? =
            (application as MvpApp).configService.getConfigWithName("mostrar_redes")

        if (showRedes != null) {
            if (!showRedes.toBoolean()) {
                FrameLayoutFacebook.visibility = View.INVISIBLE
                FrameLayoutGmail.visibility = View.INVISIBLE
                orText.visibility = View.INVISIBLE
            }
        }

        // The listener receives both the down and up events of Enter; acting only on ACTION_UP
        // submits once per press.
        edtLoginPassword.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                verifyLogin()
                return@setOnKeyListener true
            }

            false
        }
    }

    /**
     * The extras are added only when both name and email are non-empty, so the register link's
     * empty strings open a blank form. The result is awaited so that a registration returning
     * RESULT_LOGIN_CODE also closes this screen.
     */
    override fun openRegisterActivity(
        name: String,
        email: String,
        origem: String,
        userId: String
    ) {
        if (dialog.isShowing)
            dialog.dismiss()

        val intent = Intent(this, RegisterActivity::class.java)

        if (name != "" && email != "") {
            intent.putExtra("name", name)
            intent.putExtra("email", email)
            intent.putExtra("origem", origem)
            intent.putExtra("userId", userId)
        }

        startActivityForResult(intent, Constants.REQUEST_LOGIN_CODE)
    }

    override fun openForgotActivity() {
        startActivity(Intent(this, ForgotActivity::class.java))
    }

    /**
     * Returns to the caller instead of starting a screen; showAuthorizations is passed through
     * unchanged.
     */
    override fun openMainActivity(showAuthorizations:Boolean) {
        if (dialog.isShowing)
            dialog.dismiss()

        val resultIntent = Intent()
        resultIntent.putExtra("updateMenu", true)
        resultIntent.putExtra("showAuthorizations", showAuthorizations)
        setResult(Constants.RESULT_LOGIN_CODE, resultIntent)
        finish()
    }

    /**
     * Started without finish, so this screen stays beneath the confirmation screen.
     */
    override fun openConfirmationActivity() {
        if (dialog.isShowing)
            dialog.dismiss()

        val intent = Intent(this, ConfirmationActivity::class.java)
        intent.putExtra(
            "email",
            usedEmail
        )
        startActivity(intent)
    }

    override fun errorResponse(msg: String) {
        if (dialog.isShowing)
            dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Logs in only when both fields are filled and the email passes Utils.isEmailValid. The email
     * check runs only after both are filled; otherwise each empty field gets its own
     * required-field error.
     */
    private fun verifyLogin() {
        if (edtLoginEmail.text.toString().isNotEmpty() && edtLoginPassword.text.toString()
                .isNotEmpty()
        ) {
            if (Utils.isEmailValid(edtLoginEmail.text.toString()))
                requestLogin(edtLoginEmail.text.toString(), edtLoginPassword.text.toString())
            else
                edtLoginEmail.error = getString(R.string.invalid_email)
        } else {
            if (edtLoginEmail.text.toString().isEmpty())
                edtLoginEmail.error = getString(R.string.field_required)
            if (edtLoginPassword.text.toString().isEmpty())
                edtLoginPassword.error = getString(R.string.field_required)
        }
    }

    /**
     * The defaults fit the form route: origin "1", with no name or provider id. The Facebook and
     * Google routes override all three.
     */
    fun requestLogin(
        email: String,
        password: String,
        origem: String = "1",
        name: String = "",
        userId: String = ""
    ) {
        dialog.setMessage(getString(R.string.loading))
        dialog.show()

        usedEmail = email

        // Password login, Facebook and Google share this key set; cdFilial and cdApp come from the
        // app's configService.
        var dataJson = mutableMapOf<String, Any?>()
        dataJson["cdTipoLoginOrigem"] = origem
        dataJson["dsLogin"] = email
        dataJson["dsNome"] = name
        dataJson["dsSenha"] = password
        dataJson["cdFilial"] = (application as MvpApp).configService.cdFilial
        dataJson["providerUserId"] = userId
        dataJson["cdApp"] = (application as MvpApp).configService.cdApp
        dataJson["cdTipoOrigem"] = "6"
        dataJson["uiAPP"] = "YOUR_APP_UUID"

        mLoginPresenter.startLogin(dataJson, this)
    }

    /**
     * Uses the device's ANDROID_ID as the user identifier, so one device keeps one anonymous
     * identity. This map goes through GenericModel().loginAnonimo before the presenter, unlike
     * requestLogin, and usedEmail is left unchanged.
     */
    private fun loginAnonymous() {
        val identifier =
            Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)

        dialog.setMessage(getString(R.string.loading))
        dialog.show()
        val dataJson = mapOf(
            Pair("cdTipoOrigem", "6"),
            Pair("cdTipoLoginOrigem", 4),
            Pair("cdUI", identifier),
            Pair("dsEmail", ""),
            Pair("nrTelefone", ""),
            Pair("cdFilial", (application as MvpApp).configService.cdFilial),
            Pair("cdApp", "YOUR_APP_UUID")
        )

        val objectQuery = GenericModel().loginAnonimo(dataJson)

        mLoginPresenter.sendAnonymousLogin(this, objectQuery)
    }

    private fun onLoggedIn(googleSignInAccount: GoogleSignInAccount) {
        Log.e("account", googleSignInAccount.email)
        Log.e("account", googleSignInAccount.displayName)
    }

    /**
     * getResult throws ApiException when sign-in fails or is cancelled, which is only logged. A
     * login is requested, with origin "3", only when email, display name and id are all present;
     * otherwise nothing further happens.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)

            if (account!!.email != null && account.displayName != null && account.id != null)
                requestLogin(
                    account.email!!,
                    "",
                    "3",
                    account.displayName!!,
                    account.id!!
                )

        } catch (e: ApiException) {
            Log.e("TAG_GOOGLE Err", e.message)
            Log.e("TAG_GOOGLE Err", e.statusCode.toString())
        }
    }

    /**
     * The Google picker result is read from the intent. A register screen result of
     * RESULT_LOGIN_CODE closes this screen with that result's showAuthorizations flag. Every
     * result is also forwarded to callbackManager, which is how the Facebook callback above fires.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }else{
            if (resultCode==Constants.RESULT_LOGIN_CODE){
                if (data!=null) {
                    openMainActivity(data. getBooleanExtra("showAuthorizations", false))
                }
            }
        }

        if (::callbackManager.isInitialized)
            callbackManager.onActivityResult(
                requestCode,
                resultCode,
                data
            )
    }

}
