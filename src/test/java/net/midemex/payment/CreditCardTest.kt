/*
 * Robolectric tests of the credit card screen as it is reached from the drawer's payments item.
 * They cover adding a card through the card editor and from a card.io scan result, the checks for
 * card details, CPF, CEP and the server's refusal, the notice shown to anonymous users, and the
 * web page registration that the server config can select. Each test logs in (or enters
 * anonymously) after the per-test setup in hosted and drives the screen with the helpers from
 * Cards.kt. Tests that save a card remove it again, leaving the screen at its form.
 */
package net.midemex.payment

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.cooltechworks.creditcarddesign.CreditCardView
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import net.midemex.drawer
import net.midemex.host
import net.midemex.logIn
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.standInConfig
import net.midemex.ui.iframeCard.IframeCard
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** card.io's classes lack the stack maps that the JVM's verifier wants: Robolectric rewrites them. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.card.payment"])
class CreditCardTest {

    /**
     * The application under test, cast to MvpApp for its data manager and config service.
     */
    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun hosted() = host(app)

    /**
     * Opens the screen the way a user does, from the drawer. It checks that the launch is marked
     * as coming from the menu; the payment list marks its own launch "payment" instead.
     */
    private fun openCards(): net.midemex.ui.creditCard.CreditCardActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = drawer(main, R.id.nav_payments, net.midemex.ui.creditCard.CreditCardActivity::class.java)
        assertEquals("menu", started.intent.getStringExtra("type"))
        return cardScreen(app, started.intent)
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private fun shown(card: android.app.Activity, id: Int) = card.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun aCardIsAddedThroughTheCardEditorAndRemoved() {
        logIn(app)
        val card = openCards()
        enterCard(card, "4111111111111111", "PAULA PASSAGEIRA", "12/30", "123")
        saveCard(card, "12345678909", "01001000")
        waitUntil { shown(card, R.id.layout_options) }
        // The shown card is masked down to its last four digits, so 4111111111111111 appears as
        // **** **** **** 1111.
        assertEquals("**** **** **** 1111", card.findViewById<CreditCardView>(R.id.cardView).cardNumber)
        assertEquals("12/30", card.findViewById<CreditCardView>(R.id.cardView).cardExpiry)

        removeCard(card)
        assertEquals("Cartão removido.", ShadowToast.getTextOfLatestToast())
        // An empty number shows that the card view was cleared, not just kept with the old card.
        assertEquals("", card.findViewById<CreditCardView>(R.id.cardView).cardNumber)
    }

    @Test
    fun aCardScannedByCardIoIsSaved() {
        logIn(app)
        val card = openCards()
        // The camera menu item hands off to card.io's scanning activity for a result.
        shadowOf(card).clickMenuItem(R.id.menu_camera)
        val scan = shadowOf(card).nextStartedActivityForResult
        assertEquals(CardIOActivity::class.java.name, scan.intent.component!!.className)
        // card.io scans with the camera; from its answer on it is the app's own code.
        shadowOf(card).receiveResult(scan.intent, CardIOActivity.RESULT_CARD_INFO, Intent()
            .putExtra(CardIOActivity.EXTRA_SCAN_RESULT, CreditCard("5555555555554444", 3, 2031, "321", "", "PAULA P")))
        // The scan gives month 3 and year 2031, and the card view shows that as MM/YY, that is
        // 03/31.
        assertEquals("03/31", card.findViewById<CreditCardView>(R.id.cardView).cardExpiry)
        saveCard(card, "12345678909", "01001000")
        waitUntil { shown(card, R.id.layout_options) }
        assertEquals("**** **** **** 4444", card.findViewById<CreditCardView>(R.id.cardView).cardNumber)
        removeCard(card)
    }

    @Test
    fun aCardNeedsItsDetailsCpfAndCepAndTheServersCheck() {
        logIn(app)
        val card = openCards()
        // Saving with no card entered stops at a toast before any field is checked.
        card.findViewById<View>(R.id.btnSaveCard).performClick()
        assertEquals(app.getString(R.string.enter_card_details), ShadowToast.getTextOfLatestToast())

        // This number gets past the local checks, so the save later reaches the server, which
        // refuses it.
        enterCard(card, "4111111111111112", "PAULA PASSAGEIRA", "12/30", "123")
        saveCard(card, "", "01001000")
        // Each empty field gets its own required error while the other field is filled, which
        // shows the check runs per field.
        assertEquals(app.getString(R.string.field_required), card.findViewById<EditText>(R.id.form_cpf).error)
        saveCard(card, "12345678909", "")
        assertEquals(app.getString(R.string.field_required), card.findViewById<EditText>(R.id.form_cep).error)

        saveCard(card, "12345678909", "01001000")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Número de cartão inválido." }
        // After the refusal the form stays up, so the card can be corrected.
        assertTrue(shown(card, R.id.layout_form))
    }

    @Test
    fun anonymousUsersSeeTheNotice() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.txtLoginAnonymous).performClick()
        // Waiting for the login screen to finish makes sure the anonymous entry is done before the
        // main screen is built.
        waitUntil { login.isFinishing }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Built straight from the drawer's intent, without cardScreen's waits.
        val card = Robolectric.buildActivity(net.midemex.ui.creditCard.CreditCardActivity::class.java,
            drawer(main, R.id.nav_payments, net.midemex.ui.creditCard.CreditCardActivity::class.java).intent).setup().get()
        assertTrue(shown(card, R.id.textAnonimous))
        // Both the form and the card view must be hidden, because the notice replaces the whole
        // card area.
        assertTrue(!shown(card, R.id.layout_form) && !shown(card, R.id.cardView))
    }

    @Test
    fun iframeCardTypeRegistersTheCardInAWebPage() {
        // The card type is changed in the config that the test serves, and the finally block sets
        // it back to COMUM so other tests get the ordinary form.
        standInConfig()["tipo_cartao"] = "IFRAME"
        try {
            app.configService.load()
            // The test waits until the service reports the new value, so the card screen opened
            // below reads IFRAME.
            waitUntil { app.configService.getConfigWithName("tipo_cartao") == "IFRAME" }
            logIn(app)
            val card = openCards()
            waitUntil { shown(card, R.id.layoutIframeRegister) }
            card.findViewById<View>(R.id.btnRegisterCard).performClick()
            val started = shadowOf(card).nextStartedActivityForResult
            // This request code differs from the card editor's, which shows the registration went
            // to the web page.
            assertEquals(32, started.requestCode)
            val page = Robolectric.buildActivity(IframeCard::class.java, started.intent).setup().get()
            val web = page.findViewById<WebView>(R.id.webview)
            // The page loads a URL built from the logged-in user's id.
            assertEquals("https://portal.exemplo.com/pagamento?id=${app.dataManager.dataLogin.id}&filial=330",
                shadowOf(web).lastLoadedUrl)
            // The test plays the page's success redirect by calling the web client directly: first
            // the override check, then page finished. After that the page finishes with result
            // code 33.
            shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://mypos.eu/vmp/checkout/userOk")
            shadowOf(web).webViewClient.onPageFinished(web, "https://mypos.eu/vmp/checkout/userOk")
            assertTrue(page.isFinishing)
            assertEquals(33, shadowOf(page).resultCode)
        } finally {
            standInConfig()["tipo_cartao"] = "COMUM"
        }
    }
}
