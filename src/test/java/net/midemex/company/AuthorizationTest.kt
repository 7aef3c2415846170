/*
 * Follows a company user through the profile chooser. The map screen asks for a profile, the user
 * picks the second row, and the choice reaches the map screen and its drawer header. The header's
 * block then reopens the chooser so the profile can be removed. The chooser's result intent is
 * passed to the map screen with receiveResult, because Robolectric does not route results between
 * activities that a test builds separately.
 */
package net.midemex.company

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.logIn
import net.midemex.ui.authorization.AuthorizationActivity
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

@RunWith(RobolectricTestRunner::class)
class AuthorizationTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun companyUser() {
        host(app)
        logIn(app, "gestor@empresa.example")
    }

    @Test
    fun theCompanyUserSwitchesToAProfileAndRemovesIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // with more than one profile the map screen asks for one itself
        val ask = started(main, AuthorizationActivity::class.java)
        val auth = Robolectric.buildActivity(AuthorizationActivity::class.java, ask).setup().get()
        val list = auth.findViewById<RecyclerView>(R.id.list_recyclerview)
        // The company user is expected to have exactly two profiles, and the third text of each
        // row is the profile name.
        waitUntil { rows(list).size == 2 }
        assertEquals(listOf("Colaborador", "Gestor"), rows(list).map { it[2] })
        // getChildAt(1) is the second laid-out row. Selecting it finishes the chooser at once with
        // result code 3.
        list.getChildAt(1).findViewById<View>(R.id.buttonSelect).performClick()
        assertTrue(auth.isFinishing)
        assertEquals(3, shadowOf(auth).resultCode)
        // The drawer header is read only after the map screen has received this result.
        shadowOf(main).receiveResult(ask, 3, shadowOf(auth).resultIntent)

        val login = app.dataManager.dataLogin
        assertEquals(listOf("11", "700", "Empresa Exemplo Ltda", "Gestor"),
            listOf(login.perfil, login.pessoaCliente, login.nomeCliente, login.nomePerfil))
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        assertEquals("Gestor", header.findViewById<TextView>(R.id.profilePosition).text.toString())

        header.findViewById<View>(R.id.bloc_auth).performClick()
        val again = Robolectric.buildActivity(AuthorizationActivity::class.java,
            started(main, AuthorizationActivity::class.java)).setup().get()
        again.findViewById<View>(R.id.buttonRemoveAuth).performClick()
        assertEquals(3, shadowOf(again).resultCode)
        val restored = app.dataManager.dataLogin
        // Removing the profile sets perfil back to perfil_padrao and clears pessoaAutorizado,
        // pessoaCliente and nomePerfil.
        assertEquals(listOf(restored.perfil_padrao, "", "", ""),
            listOf(restored.perfil, restored.pessoaAutorizado, restored.pessoaCliente, restored.nomePerfil))
    }
}
