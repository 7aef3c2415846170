/*
 * Robolectric tests of the ride request on the map screen. They cover choosing category, payment,
 * preferences and schedule, pricing once a destination is set, and the checks and dialogs behind
 * the request button. Each test reaches step two through stepTwo. Child screens are driven by
 * through(): it takes the launch the map screen made, builds the child from that intent, lets the
 * test work it, and delivers its result back to the map screen by hand. Server settings changed
 * with ServerConfig are put back in a finally block, so later tests see the earlier values.
 */
package net.midemex.ride

import android.graphics.Color
import net.midemex.adapter.CategoryAdapter
import net.midemex.model.Category
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.host
import net.midemex.shownTexts
import net.midemex.model.AutorizationsModel
import net.midemex.ui.addressEdit.AddressEditActivity
import net.midemex.ui.address.AddressActivity
import net.midemex.ui.classificators.ClassificatorsActivity
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.ui.perfil.PerfilActivity
import net.midemex.ui.preference.PreferenceActivity
import net.midemex.ui.schedule.ScheduleActivity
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
import java.util.Date

/** Jobs 14–15: the ride's options and the request with its checks and answers. */
@RunWith(RobolectricTestRunner::class)
class RideRequestTest {

    /**
     * The application Robolectric created; the services and helpers used here all hang off it.
     */
    private val app = ApplicationProvider.getApplicationContext<MvpApp>()

    @Before
    fun setUpHost() = host(app)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Step 2 with its categories loaded. */
    private fun stepTwo(): MainActivity {
        // Waits for the default fix's street to be shown before moving on, so step two starts with
        // a filled origin.
        val main = openMap(app)
        waitUntil { main.text(R.id.txtAddressStreet) == "Praça da Sé, 100" }
        // Step two loads the categories; a non-null selected category marks them loaded.
        main.tap(R.id.btnMainNext)
        waitUntil { app.attendanceService.categorySelected != null }
        return main
    }

    /** Opens the screen that [id] opens, lets [use] work it, and hands its answer back. */
    private fun <T : android.app.Activity> through(main: MainActivity, id: Int?, screen: Class<T>, use: (T) -> Unit) {
        // A null id means the map screen launched the child itself, as after a request tap or a
        // dialog answer.
        if (id != null) main.tap(id)
        // Pops started-for-result launches until the wanted screen's, dropping any others queued
        // before it. The sequence stops at null, and first throws NoSuchElementException when no
        // launch matches.
        val request = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component?.className == screen.name }
        // The child is built from the very intent the map screen sent, so it sees the same extras.
        val child = Robolectric.buildActivity(screen, request.intent).setup().get()
        use(child)
        // The child must finish itself, or this wait never ends.
        waitUntil { child.isFinishing }
        // Passing the request's intent lets the shadow match it to its request code.
        shadowOf(main).receiveResult(request.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /**
     * The payment method is picked by tapping the row showing its text; waitUntil repeats the tap
     * until the list has loaded and a row matches.
     */
    private fun pay(main: MainActivity, method: String, id: Int? = R.id.btnPayment) =
        through(main, id, PaymentActivity::class.java) { waitUntil { tapRow(it, method) } }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun rideOptionsCategoryPaymentPreferencesAndSchedule() {
        newPassenger(app)
        val main = stepTwo()
        assertEquals("Comum", app.attendanceService.categorySelected!!.name)
        // a card bound again for a cheaper category shows only its own coins green
        val cards = CategoryAdapter(app.dataManager, main, 200) { _, _ -> }
        cards.updateData(arrayListOf(3, 1).mapTo(ArrayList()) { level -> Category().apply {
            name = "Nível $level"; NrEmbarqueMinuto = "5"; VlEstimado = ""; StMostraValor = "0"; CdTipoValorNivel = level; DsImagemNome = "" } })
        val card = cards.createViewHolder(android.widget.FrameLayout(main), 0)
        cards.bindViewHolder(card, 0)
        cards.bindViewHolder(card, 1)
        assertEquals(listOf(true, false, false), listOf(card.coin1, card.coin2, card.coin3).map { it!!.currentTextColor == Color.GREEN })
        // The request button reads the request label followed by the selected category's name.
        waitUntil { main.text(R.id.btnRequest) == app.getString(R.string.request) + " Comum" }

        pay(main, "Dinheiro")
        assertEquals("Dinheiro", main.text(R.id.btnPaymentText))

        // Preferences are confirmed by leaving with back; the chosen row's text then shows on the
        // map screen.
        through(main, R.id.btnPreference, PreferenceActivity::class.java) {
            waitUntil { tapRow(it, "Ar-condicionado") }
            it.onBackPressed()
        }
        assertEquals("Ar-condicionado", main.text(R.id.btnPreferenceText))

        through(main, R.id.btnSchedule, ScheduleActivity::class.java) {
            // A date 86,400,000 ms (one day) ahead is picked before confirming, which turns the
            // request into a scheduled one.
            it.findViewById<SingleDateAndTimePicker>(R.id.datePicker).setDefaultDate(Date(System.currentTimeMillis() + 86400000L))
            it.findViewById<Button>(R.id.btnSchedule).performClick()
        }
        assertTrue(app.attendanceService.isSchedule)
        // The schedule text is two-digit day, month and year, then two-digit hour and minute.
        assertTrue(main.text(R.id.btnScheduleText).matches(Regex("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d")))

        // a destination prices every category
        main.mapHelper.setAddressPosition(Intent().putExtra("type", "destiny").putExtra("completeAddress", "Praça da Luz, 1")
            .putExtra("latitude", -23.5346).putExtra("longitude", -46.6355).putExtra("source", "P"))
        // An estimate other than 0,00 shows the route has been priced; the polyline check confirms
        // it was drawn.
        waitUntil { app.attendanceService.categorySelected?.VlEstimado?.let { it != "0,00" } == true }
        assertTrue(main.mapHelper.mMap.host().polylines.isNotEmpty())
        // Category rows show the estimate followed by a space and an asterisk.
        val price = "${app.attendanceService.categorySelected!!.VlEstimado} *"
        waitUntil { shownTexts(main.findViewById(R.id.listCategory)).any { it.endsWith(price) } }
    }

    @Test
    fun aRequestedRideIsFollowedAndARunningOneIsOfferedAgain() {
        newPassenger(app)
        val main = stepTwo()
        pay(main, "Dinheiro")
        main.tap(R.id.btnRequest)
        // Step 3 is the screen that follows the requested ride.
        waitUntil { main.currentStep == "3" }
        assertEquals("Corrida registrada", toast())
        assertTrue(dialogText().contains("Sua corrida foi registrada."))
        // Kept to check that turning down the offer brings back this same ride.
        val ride = app.solicitationService.currentIdRide

        // asked again while that ride runs: "2" offers it
        main.tap(R.id.btnPrevStep3)
        main.tap(R.id.btnMainNext)
        waitUntil { app.attendanceService.categorySelected != null }
        pay(main, "Dinheiro")
        main.tap(R.id.btnRequest)
        waitUntil { dialogText().contains(app.getString(R.string.already_have_ride)) }
        // The negative answer keeps the running ride: the step goes back to 3 and the current ride
        // becomes the first one again.
        answer(BUTTON_NEGATIVE)
        assertEquals("3", main.currentStep)
        waitUntil { app.solicitationService.currentIdRide == ride }
    }

    @Test
    fun theRequestChecksInOrder() {
        // With nobody logged in, the request tap goes to login before any other check.
        val loggedOut = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        loggedOut.tap(R.id.btnRequest)
        assertEquals(LoginActivity::class.java.name, shadowOf(loggedOut).nextStartedActivityForResult.intent.component!!.className)

        newPassenger(app)
        // Turns on the number, destination and reference checks. Each tap below stops at the first
        // failing check, in the order payment, number, destination, reference.
        ServerConfig.set(app, "numero_obrigatorio" to "true", "destino_obrigatorio" to "true",
            "pede_referencia" to "true", "referencia_obrigatoria" to "true")
        try {
            val main = stepTwo()
            main.tap(R.id.btnRequest)
            assertEquals(app.getString(R.string.select_payment), toast())
            // null id because the failed payment check already launched the payment screen.
            pay(main, "Dinheiro", null)

            // An empty number trips the number check, which opens the address edit screen. The
            // number is put back by hand because that screen's result is never delivered.
            main.mapHelper.initAddressModel.number = ""
            main.tap(R.id.btnRequest)
            assertEquals(app.getString(R.string.number_required), toast())
            assertEquals(AddressEditActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
            main.mapHelper.initAddressModel.number = "100"

            main.tap(R.id.btnRequest)
            assertEquals(app.getString(R.string.enter_destination), toast())
            val toDestination = shadowOf(main).nextStartedActivityForResult
            assertEquals(AddressActivity::class.java.name, toDestination.intent.component!!.className)
            assertEquals("destiny", toDestination.intent.getStringExtra("type"))
            // Result code 5 with a destination is delivered by hand as the address screen's
            // answer.
            shadowOf(main).receiveResult(toDestination.intent, 5, Intent().putExtra("type", "destiny")
                .putExtra("completeAddress", "Praça da Luz, 1").putExtra("latitude", -23.5346).putExtra("longitude", -46.6355))
            // the categories are priced again and the payment is chosen again for the one selected
            waitUntil { app.attendanceService.categorySelected?.VlEstimado?.let { it != "0,00" } == true }
            pay(main, "Dinheiro")

            main.tap(R.id.btnRequest)
            // The first tap opens the reference dialog. Confirming it empty gives the required
            // toast, and a second tap with text typed passes on to step 3.
            assertTrue(dialogText().contains(app.getString(R.string.add_reference)))
            answer(BUTTON_POSITIVE)
            assertEquals(app.getString(R.string.reference_required), toast())
            main.tap(R.id.btnRequest)
            // Throws when the latest dialog has no EditText with that id.
            dialog()!!.findViewById<EditText>(R.id.editText)!!.setText("Portão azul")
            answer(BUTTON_POSITIVE)
            waitUntil { main.currentStep == "3" }
            // The typed reference is stored on the origin address model.
            assertEquals("Portão azul", main.mapHelper.initAddressModel.reference)
        } finally {
            ServerConfig.restore(app)
        }

        // After the settings are restored, an anonymous login reaches step two, but the request
        // tap opens the profile screen instead.
        val anonymous = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        anonymous.findViewById<View>(R.id.txtLoginAnonymous).performClick()
        waitUntil { anonymous.isFinishing }
        val noProfile = stepTwo()
        noProfile.tap(R.id.btnRequest)
        assertEquals(PerfilActivity::class.java.name, shadowOf(noProfile).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun companyRidesPassFixedPriceClassificatorsAndContractAndWaitForApproval() {
        newPassenger(app, "empresa.example")
        val main = stepTwo()
        // The authorization is switched in the user service before pricing, so the request below
        // runs with this client's profile.
        main.userService.changeAuthorization(AutorizationsModel().apply {
            // a company of the test's own, so its rides stay out of the seed company's lists
            cdPessoaCliente = "701"; cdPessoaAutorizado = "9100"; cdPerfil = "10"; dsNomeCliente = "Empresa de Teste"
        })
        main.mapHelper.setAddressPosition(Intent().putExtra("type", "destiny").putExtra("completeAddress", "Praça da Luz, 1")
            .putExtra("latitude", -23.5346).putExtra("longitude", -46.6355))
        waitUntil { app.attendanceService.categorySelected?.VlEstimado?.let { it != "0,00" } == true }
        // the user scrolls to the second category
        main.mMainPresenter.categoryAdapter.setSelectedItem(1)
        main.mMainPresenter.setCategorySelected(main)
        assertEquals("Executivo", app.attendanceService.categorySelected!!.name)

        // The dialogs follow in order: a fixed-price notice, then the classificators screen, then
        // the pre-authorization notice. Confirming the last one returns to step 1.
        pay(main, "Voucher corporativo")
        main.tap(R.id.btnRequest)
        assertTrue(dialogText().contains("valor da corrida é fechado"))
        answer(BUTTON_POSITIVE)
        // The classificators screen is answered with result code 23 and finished, without working
        // its views.
        through(main, null, ClassificatorsActivity::class.java) { it.setResult(23); it.finish() }
        waitUntil { dialogText().contains("pré-autorização") }
        answer(BUTTON_POSITIVE)
        assertEquals("1", main.currentStep)

        main.tap(R.id.btnMainNext)
        waitUntil { app.attendanceService.categorySelected != null }
        pay(main, "Faturado")
        // Each try taps request, types the number into the dialog's EditText and confirms.
        fun contract(number: String) {
            main.tap(R.id.btnRequest)
            dialog()!!.findViewById<EditText>(R.id.editText)!!.setText(number)
            answer(BUTTON_POSITIVE)
        }
        // 999 gets a not-found toast. 2000 launches a screen with request code 22 and is kept as
        // the selected contract. 1000 goes on to pre-authorization.
        contract("999")
        waitUntil { toast() == "Contrato não encontrado." }
        contract("2000")
        waitUntil { shadowOf(main).peekNextStartedActivityForResult()?.requestCode == 22 }
        // Popped so later peeks see only new launches.
        shadowOf(main).nextStartedActivityForResult
        assertEquals("2000", main.selectedContract)
        contract("1000")
        waitUntil { dialogText().contains("pré-autorização") }
    }
}
