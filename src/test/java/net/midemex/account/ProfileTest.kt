/*
 * Covers a logged-in passenger's profile screen: loading and saving the name, passing a picture to
 * the info page, surviving a recreate, and the checks of both the profile form and the password
 * form. Every test starts from host and logIn. openProfile then taps the map screen's profile
 * button, takes the intent it started with request code 24 and builds PerfilActivity from it. It
 * waits until the ViewPager has an adapter, so the pages exist. page finds a page fragment by its
 * type among the activity's fragments.
 */
package net.midemex.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.fragments.PersonalInfFragment
import net.midemex.fragments.PersonalPassFragment
import net.midemex.host
import net.midemex.logIn
import net.midemex.ui.main.MainActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun loggedIn() {
        host(app)
        logIn(app)
    }

    private fun openProfile(): PerfilActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.buttonPersonalInf).performClick()
        val intent = shadowOf(main).nextStartedActivityForResult
        assertEquals(24, intent.requestCode)
        val profile = Robolectric.buildActivity(PerfilActivity::class.java, intent.intent).setup().get()
        // Until the ViewPager has an adapter, its page fragments, and the fields that field looks
        // up, may not exist yet.
        waitUntil { profile.findViewById<ViewPager>(R.id.viewpager_ride).adapter != null }
        return profile
    }

    /**
     * first() throws NoSuchElementException if no fragment of that type is attached, for example
     * if called before openProfile's wait.
     */
    private inline fun <reified T> FragmentActivity.page(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().first()

    private fun PerfilActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun profileIsLoadedSavedAndGetsAPhoto() {
        val profile = openProfile()
        assertEquals(app.dataManager.dataLogin.nome, profile.field(R.id.form_name).text.toString())

        profile.field(R.id.form_name).setText("Maria Passageira")
        profile.findViewById<Button>(R.id.btnUpdate).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        // A second openProfile builds a fresh screen, so the new name shows there only if the
        // server kept it.
        assertEquals("Maria Passageira", openProfile().field(R.id.form_name).text.toString())

        val info = profile.page<PersonalInfFragment>()
        // Request code 26, with a Bitmap under the data extra, is fed straight to the info page's
        // onActivityResult. The test expects the screen then to finish with result code 25.
        info.onActivityResult(26, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        waitUntil { profile.isFinishing }
        assertEquals(25, shadowOf(profile).resultCode)
    }

    @Test
    fun theProfileTurnedAnswersTheScreenShownNow() {
        val profile = openProfile()
        // The second screen is built from the first screen's intent, so the test holds its
        // controller. After recreate, get() returns the new activity with its new fragments.
        val screen = Robolectric.buildActivity(PerfilActivity::class.java, profile.intent).setup()
        waitUntil { screen.get().findViewById<ViewPager>(R.id.viewpager_ride).adapter != null }
        screen.recreate()
        // Using the page of the recreated activity checks that the result reaches the screen shown
        // now, not the destroyed one.
        screen.get().page<PersonalInfFragment>().onActivityResult(26, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        waitUntil { screen.get().isFinishing }
        assertEquals(25, shadowOf(screen.get()).resultCode)
    }

    private fun changePassword(page: android.view.View, old: String, new: String, repeated: String) {
        page.findViewById<EditText>(R.id.form_password).setText(old)
        page.findViewById<EditText>(R.id.form_new_password).setText(new)
        page.findViewById<EditText>(R.id.form_repeat_password).setText(repeated)
        page.findViewById<Button>(R.id.btnUpdate).performClick()
    }

    @Test
    fun profileAndPasswordFormsCheckTheirFields() {
        val profile = openProfile()
        profile.field(R.id.form_name).setText("")
        profile.findViewById<Button>(R.id.btnUpdate).performClick()
        // An empty name is refused locally, so the error is set right after the click.
        assertEquals(app.getString(R.string.field_required), profile.field(R.id.form_name).error)

        val pass = profile.page<PersonalPassFragment>().view!!
        changePassword(pass, "123456", "novaSenha", "outra")
        assertEquals(app.getString(R.string.password_not_match), pass.findViewById<EditText>(R.id.form_repeat_password).error)

        changePassword(pass, "123456", "novaSenha", "novaSenha")
        // The test treats the old-password field becoming empty as the sign that the change went
        // through.
        waitUntil { pass.findViewById<EditText>(R.id.form_password).text.isEmpty() }
        // Logging out first means logIn starts with no session, so the server checks the new
        // password.
        app.dataManager.setLoggedOut()
        logIn(app, password = "novaSenha")
        // the seed user gets its password back for the other tests
        val again = openProfile().page<PersonalPassFragment>().view!!
        // Setting the password back to 123456 keeps the default password of logIn valid for the
        // other tests.
        changePassword(again, "novaSenha", "123456", "123456")
        waitUntil { again.findViewById<EditText>(R.id.form_password).text.isEmpty() }
    }
}
