/*
 * Robolectric tests of the payment method list that the main screen's payment button opens.
 * Choosing a method sends a result back; the main screen shows it and the attendance service keeps
 * it. Methods come under pay-in-app and pay-in-taxi headers, and a group opens its items on a tap.
 * The adapter's reused rows must reset on every bind. The credit card method goes through the card
 * screen while no card exists. loggedIn builds a logged-in main screen before each test, and
 * openPayments returns the launch intent along with the list, since results are replayed to main
 * with that same intent.
 */
package net.midemex.payment

import android.widget.FrameLayout
import net.midemex.adapter.PaymentAdapter
import net.midemex.model.PaymentMethod
import net.midemex.model.PaymentModel
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.midemex.drawer
import net.midemex.host
import net.midemex.logIn
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.payment.PaymentActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()
    /**
     * Set in loggedIn before every test; the payment button and the drawer are used from it.
     */
    private lateinit var main: MainActivity

    @Before
    fun loggedIn() {
        host(app)
        logIn(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun openPayments(): Pair<Intent, PaymentActivity> {
        // The tap must start the list for a result with request code 10, otherwise the assertion
        // below fails.
        main.findViewById<View>(R.id.btnPayment).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(10, started.requestCode)
        val payments = Robolectric.buildActivity(PaymentActivity::class.java, started.intent).setup().get()
        // Waiting for a known row makes sure the server's list has arrived and been bound.
        waitUntil { row(payments, "Dinheiro") != null }
        return started.intent to payments
    }

    /** The row (a group or an opened group's item) that shows the text. */
    private fun row(payments: PaymentActivity, text: String): View? {
        // Only the RecyclerView's attached children are searched, so a row that is not laid out
        // gives null, just like a missing one.
        val list = payments.findViewById<RecyclerView>(R.id.list_recyclerview)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
            views(row, TextView::class.java).any { it.id in setOf(R.id.textPaymentParent, R.id.textPaymentChild) && it.text == text }
        }
    }

    /**
     * The info line of a group row, which the list uses for hints such as asking the user to
     * register a card.
     */
    private fun info(row: View) = row.findViewById<TextView>(R.id.textInfoPaymentParent)

    @Test
    fun aPaymentChosenOnTheListGoesBackToTheRequest() {
        val (intent, payments) = openPayments()
        // Choosing a plain method finishes the list at once with result code 11.
        row(payments, "Dinheiro")!!.performClick()
        assertTrue(payments.isFinishing)
        assertEquals(11, shadowOf(payments).resultCode)
        // Replaying that result to main updates the button text and the service's selected
        // payment, whose code is 1 here.
        shadowOf(main).receiveResult(intent, 11, shadowOf(payments).resultIntent)
        assertEquals("Dinheiro", main.findViewById<TextView>(R.id.btnPaymentText).text)
        assertEquals(1, app.attendanceService.selectedPayment!!.cdFormaPagamento)
    }

    @Test
    fun paymentsAreSplitByWhereTheyArePaidAndGroupsOpenOnATap() {
        val payments = openPayments().second
        assertTrue(row(payments, app.getString(R.string.pay_on_app)) != null && row(payments, app.getString(R.string.pay_on_taxi)) != null)
        assertEquals(app.getString(R.string.register_a_card), info(row(payments, "Cartão de crédito")!!).text)

        // Before the tap the group is closed, so none of its items is bound.
        assertEquals(null, row(payments, "Débito"))
        row(payments, "Cartão na maquininha")!!.performClick()
        waitUntil { row(payments, "Débito") != null }
        // A tap on a group only expands it; the list stays open.
        assertTrue(!payments.isFinishing)
        row(payments, "Débito")!!.performClick()
        assertEquals(11, shadowOf(payments).resultCode)
        assertEquals(2, app.attendanceService.selectedPayment!!.cdFormaPagamento)
    }

    @Test
    fun aRecycledRowShowsOnlyItsOwnMethod() {
        // Builds a group with no items and sets its method directly; obs is the text for the info
        // line and child marks the method as one of a group's items.
        fun method(name: String, obs: String?, child: Boolean) = PaymentModel(name, emptyList()).apply {
            method = PaymentMethod().apply { dsFormaPagamento = name; dsFormaPagamentoObs = obs; isChild = child } }
        val header = PaymentModel("Pague no app", emptyList()).apply { isHeader = true }
        val single = PaymentModel("Dinheiro", listOf(method("Dinheiro", "Leve troco", false)))
        val cards = PaymentModel("Cartões", listOf(method("Visa", null, true), method("Master", null, true)))
        // The click callback does nothing, so only the holder's own listener reacts to the tap
        // below.
        val adapter = PaymentAdapter(app, listOf(header, single, cards)) {}
        val parent = FrameLayout(app)
        // One holder is bound three times in a row, the way a recycled row would be, so settings
        // from the header and from the single method must not carry over to the cards group.
        val row = adapter.onCreateGroupViewHolder(parent, 0)
        adapter.onBindGroupViewHolder(row, 0, header)
        adapter.onBindGroupViewHolder(row, 1, single)
        adapter.onBindGroupViewHolder(row, 2, cards)
        // After the last bind, the group's icon is shown and the info line that the single
        // method's obs filled is hidden again.
        assertEquals(View.VISIBLE, row.imagePaymentParent.visibility)
        assertEquals(View.GONE, row.textInfoPaymentParent.visibility)
        var opened = false
        row.setOnGroupClickListener { opened = true; false }
        // The listener set after binding still gets the row's click.
        row.itemView.performClick()
        assertTrue(opened)

        val child = adapter.onCreateChildViewHolder(parent, 0)
        // The same child holder first gets a method with obs and then one without, and the info
        // line must be hidden after the second bind.
        adapter.onBindChildViewHolder(child, 0, single, 0)
        adapter.onBindChildViewHolder(child, 1, cards, 0)
        assertEquals(View.GONE, child.textInfoPaymentChild.visibility)
    }

    @Test
    fun theCreditCardPaymentWithoutACardFirstOpensTheCardScreen() {
        val payments = openPayments().second
        // With no card saved, the tap opens the card screen for a result, marked "payment", and no
        // method is selected yet.
        row(payments, "Cartão de crédito")!!.performClick()
        val toCard = shadowOf(payments).nextStartedActivityForResult
        assertEquals(CreditCardActivity::class.java.name, toCard.intent.component!!.className)
        assertEquals("payment", toCard.intent.getStringExtra("type"))
        assertEquals(null, app.attendanceService.selectedPayment)

        val card = cardScreen(app, toCard.intent)
        enterCard(card, "4111111111111111", "PAULA PASSAGEIRA", "12/30", "123")
        saveCard(card, "12345678909", "01001000")
        // Saving from this flow finishes the card screen instead of showing its options.
        waitUntil { card.isFinishing }
        shadowOf(payments).receiveResult(toCard.intent, shadowOf(card).resultCode, shadowOf(card).resultIntent)
        assertEquals(11, shadowOf(payments).resultCode)
        // The credit card method is selected only once the card screen's result comes back.
        assertEquals(9, app.attendanceService.selectedPayment!!.cdFormaPagamento)

        // with a card, the method is chosen at once and shows the card
        val again = openPayments().second
        // Now the row text includes the masked card, and tapping it chooses the method at once,
        // without the card screen.
        waitUntil { row(again, "Cartão de crédito **** **** **** 1111") != null }
        row(again, "Cartão de crédito **** **** **** 1111")!!.performClick()
        assertEquals(11, shadowOf(again).resultCode)

        // The card is removed through the drawer's card screen, which brings that screen back to
        // its form.
        val cards = cardScreen(app, drawer(main, R.id.nav_payments, CreditCardActivity::class.java).intent)
        removeCard(cards)
    }
}
