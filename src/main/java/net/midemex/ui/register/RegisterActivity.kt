/*
 * Registers a new user account from either the typed form or a Google or Facebook sign-in, then
 * reacts to the outcome through the RegisterMvpView callbacks. onCreate reads server
 * configuration, sets up the country-code picker, fills and locks fields when the launching intent
 * carries an email, and wires the buttons. Every path ends in sendRegister, which builds a field
 * map, converts it to XML through GenericModel and passes both to the presenter. The presenter
 * answers through openConfirmActivity, openMainActivity or errorRegister, and each of these closes
 * the shared progress dialog. Google and Facebook results come back through onActivityResult,
 * which forwards them to both sign-in libraries.
 */
package net.midemex.ui.register

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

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

import kotlinx.android.synthetic.main.activity_register.*

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.CountryModel
import net.midemex.model.GenericModel
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.util.Constants
import net.midemex.util.Utils

import org.jetbrains.anko.doAsync

class RegisterActivity : AppCompatActivity(), RegisterMvpView {

    private lateinit var userService: UserService

    private lateinit var dataManager: DataManager
    private lateinit var mRegisterPresenter: RegisterPresenter<RegisterMvpView>
    private lateinit var configService: ConfigService
    private lateinit var dialog: ProgressDialog
    /**
     * The picker's validity listener in getCountryList keeps this in step: it is true while the
     * entered number is not valid, and isValidForm refuses the form while it is set.
     */
    var errorPhone: Boolean = false
    /**
     * Set when the activity starts with an "email" extra. It hides the password field, skips the
     * password check, and lets origemPassed and userIdPassed override the values sendRegister
     * receives.
     */
    var completeRegister: Boolean = false
    /**
     * lateinit because it is only created when the Facebook button is tapped, so onActivityResult
     * checks isInitialized before using it.
     */
    private lateinit var callbackManager: CallbackManager
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to route
     * the result to handleSignInResult.
     */
    private val RC_SIGN_IN = 6
    /**
     * An empty string means the extra was not passed, and sendRegister then ignores it.
     */
    var origemPassed: String = ""
    var userIdPassed: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)


        dataManager = (application as MvpApp).dataManager
        configService = (application as MvpApp).configService
        userService = UserService(dataManager, configService)


        dddCCP.registerCarrierNumberEditText(edtRegisterMobilePhone)

        // Each lookup falls back to a fixed default when the key is missing. toBoolean is true
        // only for "true" in any case, so any other mostrar_redes value hides the social buttons.
        val lingua = configService.getConfigWithName("lingua_padrao") ?: "55"
        val link = configService.getConfigWithName("link_termos_de_uso")
                ?: "https://portal.ridehail.example/portal/termosuso?cf=330"
        val showRedes = configService.getConfigWithName("mostrar_redes")?.toBoolean() ?: true

        // INVISIBLE rather than GONE keeps the space the social buttons take in the layout.
        if (!showRedes){
            FrameLayoutFacebook.visibility = View.INVISIBLE
            FrameLayoutGmail.visibility = View.INVISIBLE
            orText.visibility = View.INVISIBLE

        }

        txtRegisterAdvise.text = resources.getText(R.string.advise_register, link)


        // An empty lingua leaves the picker's own default country; otherwise Utils maps it to a
        // name code, which is applied at once.
        if (lingua != ""){
            dddCCP.setDefaultCountryUsingNameCode(Utils.getCountryNameCode(lingua))
            dddCCP.resetToDefaultCountry()
        }
        // The country list is requested off the main thread; when it answers, getCountryList
        // narrows the picker to the returned countries.
        doAsync {
            getCountryList()
        }

        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)


        // Completion mode: the provider already supplied name and email, so they are shown
        // read-only, the password field disappears and the social buttons are hidden.
        val extras = intent.extras
        if (extras != null && extras.containsKey("email")) {
            completeRegister = true
            val email = extras.getString("email")
            val name = extras.getString("name")
            origemPassed = extras.getString("origem")?: ""
            userIdPassed = extras.getString("userId") ?: ""
            edtRegisterEmail.setText(email)
            edtRegisterName.setText(name)
            edtRegisterEmail.isEnabled = false
            edtRegisterName.isEnabled = false
            edtRegisterPassword.visibility = View.GONE
            FrameLayoutFacebook.visibility = View.INVISIBLE
            FrameLayoutGmail.visibility = View.INVISIBLE
            orText.visibility = View.VISIBLE
            orText.text = resources.getString(R.string.confirm_your_data)
        }


        // The presenter and the dialog must exist before any button can reach sendRegister, which
        // uses both.
        mRegisterPresenter = RegisterPresenter((application as MvpApp).dataManager, configService)
        mRegisterPresenter.onAttach(this)

        dialog = ProgressDialog(this)


        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
        // Signing out clears any cached Google account, so the next sign-in intent asks which
        // account to use.
        googleSignInClient?.signOut()

        gmailButton.setOnClickListener {
            val signInIntent: Intent = googleSignInClient!!.getSignInIntent()
            startActivityForResult(signInIntent, RC_SIGN_IN)
        }

        // Ends any earlier Facebook session, then creates a fresh callback manager and starts
        // login. The result only reaches the callback below because onActivityResult forwards it
        // to callbackManager.
        fbButton.setOnClickListener {
            LoginManager.getInstance().logOut()
            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
            LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    Log.e("MainActivity", "Facebook token received.")

                    // Facebook Email address
                    val request = GraphRequest.newMeRequest(
                            loginResult.accessToken
                    ) { `object`, response ->
                        try {
                            // A profile without an id is only logged. Otherwise email, name and id
                            // are sent as a registration with origem 2 and an empty password and
                            // phone. JSONObject.get throws when a key such as email is absent, and
                            // the catch below logs that.
                            if (`object` != null && `object`.has("id")) {
                                sendRegister(`object`.get("email").toString(), "", "", `object`.get("name").toString(), 2, `object`.get("id").toString())
                            } else Log.e("FBLOGIN_FAILD", `object`.toString())
                        } catch (e: Exception) {
                            Log.e("FACEBOOK EXCEPTION: ", e.message.toString())
                            e.printStackTrace()
                        }
                    }
                    // Limits the Graph "me" request to the fields read above plus the picture.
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


        btnRegister.setOnClickListener {
            verifyFields()
        }

        txtRegisterAdvise.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.ridehail.example/portal/termosuso?cf=113"))
            startActivity(intent)
        }

        // Enter submits only on key release. The ACTION_UP event is consumed by returning true,
        // while ACTION_DOWN falls through with false.
        edtRegisterPassword.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_UP) {
                    this.verifyFields()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }

    /**
     * Fields are read only after validation passes; origem 1 marks the typed-form path.
     */
    private fun verifyFields() {
        if (isValidForm()) {
            val email = edtRegisterEmail.text.toString()
            val password = edtRegisterPassword.text.toString()
            val mobile = edtRegisterMobilePhone.text.toString()
            val name = edtRegisterName.text.toString()
            sendRegister(email, password, mobile, name, 1)
        }
    }

    /**
     * Joins the dsSigla values with a trailing comma, so two countries give "A,B,", and sets that
     * as the picker's preference before resetting to the default country. Nothing changes when the
     * list is empty, including the validity listener, so errorPhone then stays false.
     */
    private fun getCountryList() {
        userService.getCountryList { result ->
            if (result.dataList.size > 0) {
                var countryList = ""
                for (country in result.dataList) {
                    countryList += (country as CountryModel).dsSigla + ","
                }
                dddCCP.setCountryPreference(countryList)
                dddCCP.resetToDefaultCountry()
                dddCCP.setPhoneNumberValidityChangeListener { isValidNumber ->
                    this.errorPhone = !isValidNumber
                    if (!isValidNumber){
                        // The format error appears only once something has been typed; an empty
                        // field is instead reported as required by isValidForm.
                        if (edtRegisterMobilePhone.text.toString().isNotEmpty()){
                            edtRegisterMobilePhone.error = resources.getString(R.string.incorrect_format)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the form, Google and Facebook paths. The dialog shown here stays up until a view
     * callback dismisses it.
     */
    fun sendRegister(email: String, pass: String, mobile: String, name: String, origem: Int, userId: String = "") {

        dialog.setMessage(getString(R.string.loading))
        dialog.show()
        val androidId = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
        // In completion mode a non-empty origemPassed replaces origem and a non-empty userIdPassed
        // replaces userId, so a form submission with origem 1 still reports the passed provider.
        // cdPaisIdioma is the picker's current selection, userID is always -1, and cdUI carries
        // the device's ANDROID_ID.
        var map = mutableMapOf<String, Any>(
                "cdTipoOrigem" to 6,
                "dsLogin" to email,
                "dsSenha" to pass,
                "stConfirmaUsuario" to 0,
                "cdTipoLoginOrigem" to if (completeRegister && origemPassed != "") origemPassed else origem,
                "cdFilial" to configService.cdFilial,
                "dsNome" to name,
                "nrTelefone" to mobile,
                "cdPaisIdioma" to dddCCP.selectedCountryCode,
                "userID" to -1,
                "cdUI" to androidId,
                "providerUserId" to if (completeRegister && userIdPassed != "") userIdPassed else userId,
                "cdApp" to configService.cdApp,
                "uiAPP" to "YOUR_APP_UI_ID"
        )
        val genericModel = GenericModel()
        // The same map goes to the presenter twice, once as a map and once as the XML from
        // criaUsuario, together with completeRegister.
        val xmlFormated = genericModel.criaUsuario(map)
        mRegisterPresenter.sendRegister(map, xmlFormated, completeRegister, this)
    }

    /**
     * Forwards the entered email to the confirmation screen and finishes this one, so Back does
     * not return to the form.
     */
    override fun openConfirmActivity() {
        dialog.dismiss()
        val intent = Intent(this, ConfirmationActivity::class.java)
        intent.putExtra("email", edtRegisterEmail.text.toString())
        startActivity(intent)
        finish()

    }

    /**
     * Fields keep their contents, so the user can correct them and retry.
     */
    override fun errorRegister(msg: String) {
        dialog.dismiss()
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * Returns RESULT_LOGIN_CODE to the caller with the menu-refresh and authorization flags, then
     * closes.
     */
    override fun openMainActivity(showAuthorizations: Boolean) {
        dialog.dismiss()

        val intent = Intent()
        intent.putExtra("updateMenu", true)
        intent.putExtra("showAuthorizations", showAuthorizations)
        setResult(Constants.RESULT_LOGIN_CODE, intent)
        finish()
    }

    /**
     * Every check runs so that all field errors show at once, with failures collected in ret. The
     * final phone-format check returns false directly.
     */
    private fun isValidForm(): Boolean {

        var ret = true
        if (edtRegisterEmail.text.toString().isEmpty()) {
            if (!Utils.isEmailValid(edtRegisterEmail.text.toString())) {
                edtRegisterEmail.error = getString(R.string.field_required)
                ret = false
            }
        } else if (!Utils.isEmailValid(edtRegisterEmail.text.toString())) {
            edtRegisterEmail.error = getString(R.string.invalid_email)
            ret = false
        }

        // The password field is hidden in completion mode, so it is required only in the normal
        // flow.
        if (!completeRegister) {
            if (edtRegisterPassword.text.toString().isEmpty()) {
                edtRegisterPassword.error = getString(R.string.field_required)
                ret = false
            }
        }

        if (edtRegisterName.text.toString().isEmpty()) {
            edtRegisterName.error = getString(R.string.field_required)
            ret = false
        }

        if (edtRegisterMobilePhone.text.toString().isEmpty()) {
            edtRegisterMobilePhone.error = getString(R.string.field_required)
            ret = false
        }

        // errorPhone holds the latest listener result, while isValidFullNumber asks the picker
        // now; either one failing rejects the number.
        if (errorPhone || !dddCCP.isValidFullNumber) {
            edtRegisterMobilePhone.error = resources.getString(R.string.incorrect_format)
            return false
        }

        return ret
    }

    /**
     * The toolbar's up arrow behaves like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Both checks run for every result: Google results are matched by RC_SIGN_IN, and all results
     * also go to the Facebook callback manager once it exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach a listener.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        }

        // The callback manager only exists once a Facebook login was started
        if (this::callbackManager.isInitialized) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled; that case is only
     * logged, and no dialog is shown. On success the Google account id becomes the provider id of
     * an origem 2 registration.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)!!
            Log.d("TAG_REGISTRA", account.id!!)
            val email = account.email!!
            val fullName = account.displayName!!
            this.sendRegister(email, "", "", fullName, 2, account.id!!)
        } catch (e: ApiException) {
            Log.e("login1", e.message.toString())
            Log.e("login2", e.statusCode.toString())
        }
    }

}
