/*
 * Tests the authorization form screen for a manager account. Each tab holds one
 * ClassificatorFormFragment, required fields block sending, and list fields take their values from
 * SearchAutActivity. Setup logs in with the manager login and picks the Gestor profile. open waits
 * until the first form has a view. pick carries a list choice through the search screen and back
 * by hand. A successful send finishes the screen with result code 23 and leaves the typed values
 * in classificatorsFormService.arrayFormAut, indexed by page and field.
 */
package net.midemex.company

import android.widget.Button
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.fragments.ClassificatorFormFragment
import net.midemex.host
import net.midemex.logIn
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.searchAut.SearchAutActivity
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

/** The seed form: 0 Solicitante (list, required), 1 Centro de custo (list, required, parent of 2), 2 Projeto, 3 Motivo. */
@RunWith(RobolectricTestRunner::class)
class ClassificatorsTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun manager() {
        host(app)
        logIn(app, "gestor@empresa.example")
        // The profile must be chosen before the form screen is opened, so each test starts with
        // the Gestor profile already picked.
        pickManagerProfile()
    }

    /**
     * Keeps only the form fragments, in fragment manager order; the tests index them as page 0,
     * page 1 and so on.
     */
    private fun ClassificatorsActivity.forms() = supportFragmentManager.fragments.filterIsInstance<ClassificatorFormFragment>()

    private fun open(): ClassificatorsActivity {
        val screen = Robolectric.buildActivity(ClassificatorsActivity::class.java).setup().get()
        // The first form's view is built asynchronously, so field lookups wait until it exists.
        waitUntil { screen.forms().firstOrNull()?.view != null }
        return screen
    }

    /** Taps a list field and picks a value on SearchAutActivity; gives the values that were offered. */
    private fun ClassificatorsActivity.pick(page: Int, field: Int, value: String): List<String> {
        // The field tap starts SearchAutActivity for a result; its intent is taken to build the
        // search screen with the same extras.
        forms()[page].arrayTextFields[field].performClick()
        val request = shadowOf(this).nextStartedActivityForResult.intent
        val search = Robolectric.buildActivity(SearchAutActivity::class.java, request).setup().get()
        val list = search.findViewById<ListView>(R.id.list_recyclerview)
        // The search values arrive after the screen starts, so offered is read only once the
        // adapter has items.
        waitUntil { list.adapter.count > 0 }
        val offered = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        shadowOf(list).performItemClick(offered.indexOf(value))
        // Robolectric does not route the search screen's result to the form screen, so its code
        // and intent are handed to the form here.
        shadowOf(this).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        return offered
    }

    private fun ClassificatorsActivity.send() = findViewById<Button>(R.id.btnCallCab).performClick()

    /**
     * The expected toast is the field_any_required string with the field label filled in.
     */
    private fun required(field: String) = app.getString(R.string.field_any_required, field)

    @Test
    fun theFormAsksForItsRequiredFieldsAndListValuesComeFromTheSearch() {
        val screen = open()
        assertEquals("1º Aut.", screen.findViewById<TabLayout>(R.id.tabs_classificators).getTabAt(0)!!.text)
        // Fields are checked in order, and each send reports only the first one still empty:
        // Solicitante first, then Centro de custo once Solicitante is set.
        screen.send()
        assertEquals(required("Solicitante"), ShadowToast.getTextOfLatestToast())

        screen.pick(0, 0, "Gustavo Gestor")
        screen.send()
        assertEquals(required("Centro de custo"), ShadowToast.getTextOfLatestToast())

        screen.pick(0, 1, "CC 200 - Operações")
        val form = screen.forms()[0]
        assertEquals("CC 200 - Operações", form.arrayTextFields[1].text.toString())
        // Choosing the centre also fills the button beside field 1 with the value -250,00.
        assertEquals("-250,00", form.arrayButtonFields[1].text.toString())
        // Projeto depends on Centro de custo, so the search offers only that centre's projects,
        // here exactly one.
        assertEquals(listOf("Projeto Gama"), screen.pick(0, 2, "Projeto Gama"))
        form.arrayTextFields[3].setText("Visita a cliente")
        screen.send()
        assertTrue(screen.isFinishing)
        // Result code 23 shows the form was accepted, and the typed Motivo is kept at page 0,
        // field 3.
        assertEquals(23, shadowOf(screen).resultCode)
        assertEquals("Visita a cliente", app.classificatorsFormService.arrayFormAut[0][3].dsPessoaCampoLista)
    }

    @Test
    fun aNewParentValueClearsItsChildAndEveryFormIsChecked() {
        val screen = open()
        screen.pick(0, 0, "Gustavo Gestor")
        screen.pick(0, 1, "CC 100 - Comercial")
        screen.pick(0, 2, "Projeto Alfa")
        // Picking a different centre after a project was chosen empties Projeto, the field that
        // depends on it.
        screen.pick(0, 1, "CC 300 - Diretoria")
        assertEquals("", screen.forms()[0].arrayTextFields[2].text.toString())

        // The added second tab is empty, so sending fails on its Solicitante even though the first
        // form is complete, and the screen stays open.
        shadowOf(screen).clickMenuItem(R.id.menu_add)
        waitUntil { screen.forms().size == 2 && screen.forms()[1].view != null }
        assertEquals("2º Aut.", screen.findViewById<TabLayout>(R.id.tabs_classificators).getTabAt(1)!!.text)
        screen.send()
        assertEquals(required("Solicitante"), ShadowToast.getTextOfLatestToast())
        assertEquals(false, screen.isFinishing)
    }
}
