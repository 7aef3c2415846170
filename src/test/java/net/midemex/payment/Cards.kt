/*
 * Helpers that drive the credit card screen in Robolectric tests. cardScreen opens the screen and
 * waits until it has chosen between its form and its options. enterCard starts from that screen:
 * it opens the card editor, types a card into it and replays the editor's result by hand, because
 * Robolectric does not pass results between activities that are built separately. saveCard fills
 * the CPF and CEP fields and taps save, and removeCard confirms the removal through answer. views
 * walks a view tree to find fields, buttons and rows by type, and the payment tests use it too.
 */
package net.midemex.payment

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.cooltechworks.creditcarddesign.CardEditActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.ui.creditCard.CreditCardActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Taps a button of the dialog shown; the dialog hands the tap on through the main looper. */
fun answer(which: Int = DialogInterface.BUTTON_POSITIVE) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Walks the tree depth first in child order. If the view itself matches, it returns just that view
 * and does not search its children. Otherwise it collects matches from every child. For example, a
 * layout holding two EditTexts gives both of them in layout order, and enterCard relies on that
 * order to match values by index.
 */
fun <T : View> views(view: View, type: Class<T>): List<T> = when {
    type.isInstance(view) -> listOf(type.cast(view)!!)
    view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), type) }
    else -> emptyList()
}

/** The card screen once its first list has come (and the card token, for a signed-in user). */
fun cardScreen(app: MvpApp, intent: android.content.Intent): CreditCardActivity {
    // setup() runs the activity through create, start and resume, so the screen begins loading as
    // it would when shown.
    val card = Robolectric.buildActivity(CreditCardActivity::class.java, intent).setup().get()
    val form = card.findViewById<View>(R.id.layout_form)
    val options = card.findViewById<View>(R.id.layout_options)
    // Both layouts start visible. The wait ends once one of them is hidden, which shows the screen
    // has decided between the form (no card) and the options (a card is shown).
    waitUntil { form.visibility != View.VISIBLE || options.visibility != View.VISIBLE }
    // Only on the form path does it also wait until the login's appToken is non-empty, so later
    // steps see it set.
    if (form.visibility == View.VISIBLE) waitUntil { app.dataManager.dataLogin.appToken != "" }
    return card
}

/** Types a card in the card editor that a tap on the card opens, and hands its answer back. */
fun enterCard(card: CreditCardActivity, vararg values: String) {
    card.findViewById<View>(R.id.cardView).performClick()
    val started = shadowOf(card).nextStartedActivityForResult
    // The request code shows that the tap on the card launched the card editor and not some other
    // screen.
    assertEquals(30, started.requestCode)
    val editor = Robolectric.buildActivity(CardEditActivity::class.java, started.intent).setup().get()
    // Values go to the editor's EditTexts in tree order. Passing fewer values than there are
    // fields throws ArrayIndexOutOfBoundsException, so callers pass one value per field.
    views(editor.window.decorView, EditText::class.java).forEachIndexed { i, field -> field.setText(values[i]) }
    // single() fails unless the editor shows exactly one button.
    views(editor.window.decorView, Button::class.java).single().performClick()
    // The editor's code and data are delivered with the same intent that started it, which is what
    // the card screen's result handling receives.
    shadowOf(card).receiveResult(started.intent, shadowOf(editor).resultCode, shadowOf(editor).resultIntent)
}

/**
 * It does not wait for anything. Callers wait for the outcome themselves: the options shown, a
 * toast, or the screen finishing.
 */
fun saveCard(card: CreditCardActivity, cpf: String, cep: String) {
    card.findViewById<EditText>(R.id.form_cpf).setText(cpf)
    card.findViewById<EditText>(R.id.form_cep).setText(cep)
    card.findViewById<View>(R.id.btnSaveCard).performClick()
}

/** Removes the card shown, after confirming, so the user is left without one. */
fun removeCard(card: CreditCardActivity) {
    card.findViewById<View>(R.id.removeCard).performClick()
    answer()
    // The form becomes visible again once the removal has gone through and no card is left.
    waitUntil { card.findViewById<View>(R.id.layout_form).visibility == View.VISIBLE }
}
