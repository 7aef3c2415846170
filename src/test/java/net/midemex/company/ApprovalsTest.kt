/*
 * Runs the manager's two lists, rides waiting for attest and rides waiting for pre-authorization,
 * against the local web server. Each test logs in as the company manager and picks the manager
 * profile. It makes its rides through Ws and records their ids, and @After passes each recorded id
 * to Ws.setStatus with 0. open builds a list screen, either directly or through the map screen's
 * drawer, and waits until motiveReprove is not empty. Rows are read by binding every adapter
 * position into a fresh holder, and approving or reproving a row must drop it from the list.
 */
package net.midemex.company

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.navigation.NavigationView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.network.BaseInterfaceApi
import net.midemex.network.RetrofitGenerator
import net.midemex.host
import net.midemex.logIn
import net.midemex.shownTexts
import net.midemex.ui.authorization.AuthorizationActivity
import net.midemex.ui.main.MainActivity
import net.midemex.ui.waitingAttest.WaitingAttestActivity
import net.midemex.ui.waitingAuthorization.WaitingAuthorization
import net.midemex.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Attest (finished rides) and pre-authorization (requested rides) of the seed company, as its manager. */
@RunWith(RobolectricTestRunner::class)
class ApprovalsTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()
    private val rides = mutableListOf<String>()

    @Before
    fun manager() {
        host(app)
        logIn(app, "gestor@empresa.example")
        pickManagerProfile()
    }

    @After
    fun cancelTheRidesMade() = rides.forEach { Ws.setStatus(it, 0) }

    /** A ride of the company; 5 (finished) waits for attest, the requested one for pre-authorization. */
    private fun ride(place: String, status: Int? = null) = place.also {
        // The status is set only when one is given. ride returns the place rather than the id,
        // because rows are found by their text.
        rides += Ws.requestRide(app, place, "700").also { id -> status?.let { s -> Ws.setStatus(id, s) } }
    }

    /** The texts of every row of the list, shown or not. */
    private fun RecyclerView.items(): List<List<String>> {
        // With no adapter yet, the list counts as empty: has returns false and the waits keep
        // polling.
        @Suppress("UNCHECKED_CAST") val rows = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>? ?: return emptyList()
        // Every position is bound into a new holder instead of read from the laid-out children, so
        // rows scrolled out of view count too. Every holder is created with view type 0.
        return (0 until rows.itemCount).map { shownTexts(rows.createViewHolder(this, 0).also { h -> rows.bindViewHolder(h, it) }.itemView) }
    }

    private fun RecyclerView.has(place: String) = items().any { place in it }

    /** The row of the ride from that place, scrolled into view. */
    private fun RecyclerView.row(place: String): View {
        // indexOfFirst gives -1 when no row has the place, which is why callers wait with has
        // first.
        val at = items().indexOfFirst { place in it }
        scrollToPosition(at)
        // The scroll takes effect only once the main looper runs the layout, and only then does a
        // holder exist at that position.
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(at)!!.itemView
    }

    private fun <T : Activity> open(screen: Class<T>, drawerItem: Int? = null): RecyclerView {
        val intent = drawerItem?.let {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // the map screen starts without a profile and asks for one
            pickManagerProfile(started(main, AuthorizationActivity::class.java))
            main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(it))
            started(main, screen)
        }
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Both screen classes expose motiveReprove. Any other class passed as screen fails the
        // cast.
        val reasons = { (activity as? WaitingAttestActivity)?.motiveReprove ?: (activity as WaitingAuthorization).motiveReprove }
        waitUntil { reasons().isNotEmpty() }
        return activity.findViewById(R.id.list_recyclerview)
    }

    private fun reprove(row: View, reason: Int, text: String): AlertDialog {
        row.findViewById<View>(R.id.btnRepprove).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The test expects position 0 to count as no reason chosen, so it gets the enter_reason
        // toast, while position 1 is a valid choice.
        dialog.findViewById<Spinner>(R.id.motiveSpinner)!!.setSelection(reason)
        dialog.findViewById<EditText>(R.id.textMotive)!!.setText(text)
        // Idling lets the spinner's selection and the text reach the dialog's handlers before the
        // positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun approveOneAndReproveTheOther(list: RecyclerView, a: String, b: String) {
        waitUntil { list.has(a) && list.has(b) }
        list.row(a).findViewById<View>(R.id.btnApprove).performClick()
        // Approving a must remove it while b stays. The count check below also catches b being
        // shown twice after the refresh.
        waitUntil { !list.has(a) && list.has(b) }
        assertEquals(1, list.items().count { b in it })
        reprove(list.row(b), 1, "Fora do combinado")
        waitUntil { !list.has(b) }
    }

    @Test
    fun attestApprovesAndReprovesWithAReasonAndTheListFollows() {
        val (a, b) = listOf("Rua do Atesto, 1", "Rua do Atesto, 2").map { ride(it, 5) }
        approveOneAndReproveTheOther(open(WaitingAttestActivity::class.java, R.id.nav_ateste), a, b)
    }

    @Test
    fun preAuthorizationApprovesAndReprovesWithAReasonAndTheListFollows() {
        val (a, b) = listOf("Rua da Pré-autorização, 1", "Rua da Pré-autorização, 2").map { ride(it) }
        approveOneAndReproveTheOther(open(WaitingAuthorization::class.java, R.id.nav_autorization), a, b)
    }

    @Test
    fun aReproveNeedsAReasonAndAText() {
        for (screen in listOf(WaitingAttestActivity::class.java, WaitingAuthorization::class.java)) {
            // rides.size numbers the places: the first pass makes "Rua Sem Motivo, 0" and the
            // second "Rua Sem Motivo, 1". Only the attest screen gets status 5.
            val place = ride("Rua Sem Motivo, ${rides.size}", if (screen == WaitingAttestActivity::class.java) 5 else null)
            val list = open(screen)
            waitUntil { list.has(place) }
            // Reason 0 with text is refused by a toast, and reason 1 with empty text marks the
            // text field. After both, the row is still listed exactly once.
            reprove(list.row(place), 0, "Texto")
            assertEquals(app.getString(R.string.enter_reason), ShadowToast.getTextOfLatestToast())
            val motive = reprove(list.row(place), 1, "").findViewById<EditText>(R.id.textMotive)!!
            assertEquals(app.getString(R.string.field_required), motive.error)
            assertEquals(1, list.items().count { place in it })
        }
    }

    @Test
    fun theAttestListIsPaged() {
        // Twelve finished rides are more than the first load shows. The list is expected to show
        // 11 items first, and scrolling to the end must bring more.
        repeat(12) { ride("Rua da Página, $it", 5) }
        val list = open(WaitingAttestActivity::class.java)
        waitUntil { list.adapter?.itemCount == 11 }
        list.scrollBy(0, 100000)
        waitUntil { list.adapter!!.itemCount > 11 }

        // a later page that does not come leaves the rows shown
        val screen = list.context as WaitingAttestActivity
        // With the service pointed at a URL with no server, the next page fails. The screen must
        // then set isLastPage and keep the list shown.
        RetrofitGenerator.baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi::class.java, "http://127.0.0.1:9/")
        try {
            list.scrollBy(0, 100000)
            waitUntil { screen.isLastPage }
        } finally {
            RetrofitGenerator.baseInterfaceApi = null
        }
        assertTrue(list.isShown)
    }

    @Test
    fun thePreAuthorizationListPagesAgainAfterAnApproval() {
        // Thirteen requested rides are loaded over three scrolls. Each scroll waits until
        // isLoading is false, and after the third, isLastPage must hold.
        repeat(13) { ride("Rua da Espera, $it") }
        val list = open(WaitingAuthorization::class.java)
        val screen = list.context as WaitingAuthorization
        waitUntil { list.adapter?.itemCount == 11 }
        repeat(3) {
            list.scrollBy(0, 100000)
            waitUntil { !screen.isLoading }
        }
        assertTrue(screen.isLastPage)
        // Approving the first ride must reload the list to 11 items without it. A scroll after
        // that must bring more than 11 again, which needs paging to start over.
        list.row("Rua da Espera, 0").findViewById<View>(R.id.btnApprove).performClick()
        waitUntil { list.adapter?.itemCount == 11 && !list.has("Rua da Espera, 0") }
        list.scrollBy(0, 100000)
        waitUntil { list.adapter!!.itemCount > 11 }
    }
}
