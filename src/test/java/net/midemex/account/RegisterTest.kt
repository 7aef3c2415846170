/*
 * Drives registration, password recovery and resending of the confirmation e-mail against the
 * local web server. It also checks each screen's error toast when the server cannot be reached.
 * Screens are built either directly or from the intent another screen started, and opened waits
 * for a screen to send the user on to login. fill enters all four fields and taps register, so
 * every call submits the form.
 */
package net.midemex.account

import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.hbb20.CountryCodePicker
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.ui.confirmation.ConfirmationActivity
import net.midemex.ui.forgot.ForgotActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.register.RegisterActivity
import net.midemex.opened
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import android.content.Intent
import net.midemex.network.BaseInterfaceApi
import net.midemex.network.RetrofitGenerator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    private fun RegisterActivity.fill(name: String, email: String, password: String, phone: String) {
        findViewById<EditText>(R.id.edtRegisterName).setText(name)
        findViewById<EditText>(R.id.edtRegisterEmail).setText(email)
        findViewById<EditText>(R.id.edtRegisterPassword).setText(password)
        findViewById<EditText>(R.id.edtRegisterMobilePhone).setText(phone)
        findViewById<Button>(R.id.btnRegister).performClick()
    }

    @Test
    fun newUserRegistersConfirmsAndLogsIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<android.view.View>(R.id.txtLoginRegister).performClick()
        val register = Robolectric.buildActivity(RegisterActivity::class.java,
            shadowOf(login).nextStartedActivityForResult.intent).setup().get()
        val picker = register.findViewById<CountryCodePicker>(R.id.dddCCP)
        // Every test waits for the picker to select BR before filling the form, so the phone
        // numbers below are judged with that country selected.
        waitUntil { picker.selectedCountryNameCode == "BR" }

        register.fill("Ana Souza", "ana@exemplo.com", "segredo", "11987654321")
        // Registering closes the screen. ConfirmationActivity is taken from the plain
        // started-activity queue, not the for-result one.
        waitUntil { register.isFinishing }
        val confirmation = shadowOf(register).nextStartedActivity
        assertEquals(ConfirmationActivity::class.java.name, confirmation.component!!.className)

        val confirm = Robolectric.buildActivity(ConfirmationActivity::class.java, confirmation).setup().get()
        // The server's answer to resend shows first as a toast, and only after that does the
        // screen start LoginActivity.
        confirm.findViewById<Button>(R.id.btnResend).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        // opened drains the started-activity queue on each poll. After a miss, the queue is empty
        // and the next poll sees only new starts.
        waitUntil { opened(confirm, LoginActivity::class.java) }
    }


    @Test
    fun registerChecksItsFields() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        waitUntil { register.findViewById<CountryCodePicker>(R.id.dddCCP).selectedCountryNameCode == "BR" }
        // The e-mail is valid here, so only name and password carry required errors. The checks
        // act before any request, so the errors can be read without waiting.
        register.fill("", "ana@exemplo.com", "", "")
        val required = app.getString(R.string.field_required)
        assertEquals(required, register.findViewById<EditText>(R.id.edtRegisterName).error)
        assertEquals(required, register.findViewById<EditText>(R.id.edtRegisterPassword).error)

        register.fill("Ana", "ana@exemplo", "segredo", "11987654321")
        assertEquals(app.getString(R.string.invalid_email), register.findViewById<EditText>(R.id.edtRegisterEmail).error)

        register.fill("Ana", "ana@exemplo.com", "segredo", "123")
        assertEquals(app.getString(R.string.incorrect_format), register.findViewById<EditText>(R.id.edtRegisterMobilePhone).error)
        // None of the three submissions got past the checks, so the screen never finished.
        assertTrue(!register.isFinishing)
    }

    @Test
    fun withTheServerUnreachableEachScreenSaysSo() {
        // This points the screens' calls at a base URL with no server behind it. The finally block
        // sets the field back to null, so later tests do not share this service.
        RetrofitGenerator.baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi::class.java, "http://127.0.0.1:9/")
        try {
            fun saysAfter(message: String, tap: () -> Unit) {
                // Resetting first means an earlier toast cannot satisfy the wait, and the exact
                // text is compared.
                ShadowToast.reset()
                tap()
                waitUntil { ShadowToast.getTextOfLatestToast() == message }
            }
            val forgot = Robolectric.buildActivity(ForgotActivity::class.java).setup().get()
            forgot.findViewById<EditText>(R.id.edtRescueEmail).setText("passageiro@exemplo.com")
            saysAfter("Erro ao recuperar a senha") { forgot.findViewById<Button>(R.id.btnRescue).performClick() }

            // The screen is built directly with an e-mail extra, since no registration comes
            // before it in this test.
            val confirm = Robolectric.buildActivity(ConfirmationActivity::class.java,
                Intent(app, ConfirmationActivity::class.java).putExtra("email", "ana@exemplo.com")).setup().get()
            saysAfter("Erro ao reenviar o e-mail") { confirm.findViewById<Button>(R.id.btnResend).performClick() }

            val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
            waitUntil { register.findViewById<CountryCodePicker>(R.id.dddCCP).selectedCountryNameCode == "BR" }
            saysAfter("Erro ao cadastrar") { register.fill("Ana Souza", "ana@exemplo.com", "segredo", "11987654321") }
        } finally {
            RetrofitGenerator.baseInterfaceApi = null
        }
    }

    @Test
    fun forgottenPasswordIsSentThenLoginOpens() {
        val forgot = Robolectric.buildActivity(ForgotActivity::class.java).setup().get()
        forgot.findViewById<EditText>(R.id.edtRescueEmail).setText("passageiro@exemplo.com")
        // Recovery for the default login e-mail succeeds: a toast appears, then LoginActivity is
        // started.
        forgot.findViewById<Button>(R.id.btnRescue).performClick()
        waitUntil { ShadowToast.getLatestToast() != null }
        waitUntil { opened(forgot, LoginActivity::class.java) }
    }
}
