/*
 * Checks what the map screen does with a saved session at start. With the default login, it starts
 * ConnectXmpp for the user, and the drawer's exit item clears the session. With a saved password
 * the server refuses, it logs out on its own. Both tests begin logged in through host and logIn.
 */
package net.midemex.account

import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.logIn
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun loggedIn() {
        host(app)
        logIn(app)
    }

    @Test
    fun startChecksTheSessionAndTheDrawerLogsOut() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil {
            // logIn drained the started-services queue, so only a start made by this map screen
            // can match these user and pwd extras.
            generateSequence { shadowOf(app).nextStartedService }
                .any { it.getStringExtra("user") == "u1@xmpp.example/5.25" && it.getStringExtra("pwd") == "1" }
        }

        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        main.onNavigationItemSelected(menu.findItem(R.id.nav_exit))
        waitUntil { !app.dataManager.loggedInMode!! }
        assertNull(app.dataManager.dataLogin.id)
        // After logging out, the drawer menu offers the login item again.
        assertNotNull(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_login))
    }

    @Test
    fun startLogsOutWhenTheServerRefusesTheSavedLogin() {
        val form = app.dataManager.getDataFormLogin()!!
        // Only dsSenha changes in the saved form, which is then stored back. That makes the map
        // screen's start-up login fail, and the test expects this to end the session.
        form["dsSenha"] = "trocada"
        app.dataManager.setDataFormLogin(form)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { !app.dataManager.loggedInMode!! }
    }
}
