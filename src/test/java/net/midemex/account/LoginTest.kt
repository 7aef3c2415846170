/*
 * Drives the login screen against the local web server: e-mail login coming from the map screen,
 * anonymous login, a Google account the server does not know, and the form's refusals. host runs
 * before every test so ConnectXmpp can be bound. Each test then waits with waitUntil for the
 * screen to finish or a toast to show before it checks the session held in app.dataManager. The
 * private login helper only fills the form and taps; unlike the shared logIn, it leaves the
 * waiting to the caller.
 */
package net.midemex.account

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import net.midemex.ui.register.RegisterActivity
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.service.ConnectXmpp
import com.facebook.FacebookActivity
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun setUpHost() = host(app)

    private fun login(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.edtLoginEmail).setText(email)
        activity.findViewById<EditText>(R.id.edtLoginPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun loggedOutUserLogsInFromTheMapAndIsBackLoggedIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnMainNext).performClick()
        // nextStartedActivityForResult takes this entry off the queue. The test expects the map
        // screen to use request code 2 for its login request.
        val toLogin = shadowOf(main).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, toLogin.intent.component!!.className)
        assertEquals(2, toLogin.requestCode)

        val login = login("passageiro@exemplo.com", "123456")
        waitUntil { login.isFinishing }
        // Session fields are read only after the screen is finishing, because the server's answer
        // is applied asynchronously. Before that, loggedInMode may still hold a value left by an
        // earlier session.
        assertEquals(3, shadowOf(login).resultCode)
        val dataManager = app.dataManager
        assertTrue(dataManager.loggedInMode!!)
        assertEquals("1", dataManager.id)
        assertEquals("passageiro@exemplo.com", dataManager.dataLogin.email)
        // The saved login form keeps the password under the key dsSenha. SessionTest changes that
        // entry to make the start-up login fail.
        assertEquals("123456", dataManager.getDataFormLogin()!!["dsSenha"])
    }

    @Test
    fun anonymousLoginKeepsAnAnonymousSession() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.txtLoginAnonymous).performClick()
        waitUntil { login.isFinishing }
        assertEquals(3, shadowOf(login).resultCode)
        assertEquals("anonimo", app.dataManager.dataLogin.tipoLogin)
        // Each call drains the started-services queue. It therefore returns only ConnectXmpp
        // starts that carry a pwd extra and came after its previous call.
        fun xmppStarts() = generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == ConnectXmpp::class.java.name && it.hasExtra("pwd") }.toList()
        // single() fails unless exactly one such start happened since the queue was last drained.
        assertEquals("", xmppStarts().single().getStringExtra("pwd"))

        // the map opens again: its XMPP session starts for the anonymous user too
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first call already emptied the queue, so this wait passes only on a new start made
        // by the reopened map screen.
        waitUntil { xmppStarts().isNotEmpty() }
    }

    @Test
    fun newGoogleAccountIsSentToTheRegisterScreenPrefilled() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Facebook's sign-in screen is started for its result
        login.findViewById<android.view.View>(R.id.fbButton).performClick()
        // The Facebook button is only checked for launching FacebookActivity. Its result is never
        // delivered, so the test moves on to the Google button.
        assertEquals(FacebookActivity::class.java.name, shadowOf(login).nextStartedActivityForResult.intent.component!!.className)
        login.findViewById<android.view.View>(R.id.gmailButton).performClick()
        val signIn = shadowOf(login).nextStartedActivityForResult.intent
        // Google's sign-in hands back its account; from there on it is the app's own code.
        val account = GoogleSignInAccount.zab("{\"id\":\"g-77\",\"email\":\"nova@gmail.example\"," +
            "\"displayName\":\"Nova Pessoa\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}")
        // receiveResult matches this intent to the request that started it and hands the result to
        // the login screen's onActivityResult.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        // peek leaves the entry in the queue, so the next line can take it.
        waitUntil { shadowOf(login).peekNextStartedActivityForResult() != null }
        val register = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(RegisterActivity::class.java.name, register.component!!.className)
        assertEquals("nova@gmail.example", register.getStringExtra("email"))
        assertEquals("3", register.getStringExtra("origem"))
    }

    @Test
    fun formChecksAndRefusals() {
        val empty = login("", "")
        // Empty fields are refused before any request is sent, so their errors can be read right
        // after the click without waiting.
        assertEquals(app.getString(R.string.field_required), empty.findViewById<EditText>(R.id.edtLoginEmail).error)
        assertEquals(app.getString(R.string.field_required), empty.findViewById<EditText>(R.id.edtLoginPassword).error)

        val bad = login("passageiro", "123456")
        assertEquals(app.getString(R.string.invalid_email), bad.findViewById<EditText>(R.id.edtLoginEmail).error)

        // A wrong password does reach the server. The refusal shows only as a toast, and
        // loggedInMode must stay false.
        login("passageiro@exemplo.com", "errada")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertTrue(!app.dataManager.loggedInMode!!)
        // Idling lets work still queued after the toast run before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
