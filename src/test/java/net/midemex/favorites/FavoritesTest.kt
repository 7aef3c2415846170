/*
 * Tests the logged-in user's favorite addresses. It opens the list from the drawer, adds, edits
 * and deletes favorites behind a confirm dialog, uses a favorite as the pickup, and checks the
 * state when no server is reached. Setup starts MainActivity and waits until the map's centre has
 * an address. The helpers link the screens by hand: add opens AddFavoriteActivity from the menu,
 * save fills it with a built AddressActivity answer, and the list is given the form's result
 * before the new row is awaited. Each test that adds a favorite deletes it again, leaving the seed
 * user's list as it was.
 */
package net.midemex.favorites

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import net.midemex.drawer
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.network.BaseInterfaceApi
import net.midemex.network.RetrofitGenerator
import net.midemex.host
import net.midemex.logIn
import net.midemex.payment.answer

import net.midemex.ui.addFavoriteEdit.AddFavoriteActivity
import net.midemex.ui.address.AddressActivity
import net.midemex.ui.favorites.FavoritesActivity
import net.midemex.ui.main.MainActivity
import net.midemex.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {

    private val app = ApplicationProvider.getApplicationContext<MvpApp>()
    /**
     * Kept from setup so tests can open screens from its drawer and hand results back to it.
     */
    private lateinit var main: MainActivity

    @Before
    fun loggedIn() {
        host(app)
        logIn(app)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { app.initAddressModel.isSet } // the map's centre has its address
    }

    private fun openFavorites(): Pair<Intent, FavoritesActivity> {
        val started = drawer(main, R.id.nav_favorite, FavoritesActivity::class.java)
        // Favorites are started for a result with request code 4. The same intent later returns
        // the chosen favorite to main.
        assertEquals(4, started.requestCode)
        return started.intent to Robolectric.buildActivity(FavoritesActivity::class.java, started.intent).setup().get()
    }

    /** The rows shown; an emptied list shows the no-data text instead. */
    private fun rows(list: Activity): List<View> {
        // A hidden list_layout counts as no rows; this is how delete sees the last favorite
        // disappear.
        if (list.findViewById<View>(R.id.list_layout).visibility != View.VISIBLE) return emptyList()
        val recycler = list.findViewById<RecyclerView>(R.id.list_recyclerview)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * Matches a row by its title text and gives null when none matches; add and delete wait on
     * this.
     */
    private fun row(list: Activity, nickname: String): View? =
        rows(list).firstOrNull { it.findViewById<TextView>(R.id.list_title).text == nickname }

    /** Fills the form: the address as AddressActivity hands it back, then the nickname; saves. */
    private fun save(form: AddFavoriteActivity, nickname: String, address: String? = null, lat: Double = 0.0, lng: Double = 0.0) {
        // With no address the address field is left as it is, which the first test uses to trigger
        // the required-field error.
        if (address != null) {
            form.findViewById<View>(R.id.form_address).performClick()
            val pick = shadowOf(form).nextStartedActivityForResult
            // The address field must start AddressActivity with type favorite.
            assertEquals(AddressActivity::class.java.name, pick.intent.component!!.className)
            assertEquals("favorite", pick.intent.getStringExtra("type"))
            // AddressActivity is not run; its answer is built here with result code 5, the full
            // address, the coordinates, and type and source extras.
            shadowOf(form).receiveResult(pick.intent, 5, Intent().putExtra("completeAddress", address)
                .putExtra("latitude", lat).putExtra("longitude", lng).putExtra("type", "destiny").putExtra("source", "H"))
            // The nickname is typed only once the address field shows the picked address.
            waitUntil { form.findViewById<EditText>(R.id.form_address).text.isNotEmpty() }
        }
        form.findViewById<EditText>(R.id.form_nickname).setText(nickname)
        form.findViewById<Button>(R.id.btnDefineAddress).performClick()
    }

    private fun add(list: FavoritesActivity, nickname: String, address: String, lat: Double, lng: Double) {
        shadowOf(list).clickMenuItem(R.id.menu_add)
        val started = shadowOf(list).nextStartedActivityForResult
        val form = Robolectric.buildActivity(AddFavoriteActivity::class.java, started.intent).setup().get()
        save(form, nickname, address, lat, lng)
        // The list receives the form's result code only after the form has finished, and then the
        // new row is awaited.
        waitUntil { form.isFinishing }
        shadowOf(list).receiveResult(started.intent, shadowOf(form).resultCode, Intent())
        waitUntil { row(list, nickname) != null }
    }

    private fun delete(list: FavoritesActivity, nickname: String) {
        row(list, nickname)!!.findViewById<View>(R.id.btnRemoveFav).performClick()
        // answer clicks the given button of the dialog now showing; the positive button confirms.
        answer(DialogInterface.BUTTON_POSITIVE)
        waitUntil { row(list, nickname) == null }
    }

    @Test
    fun aFavoriteFromTheDrawerBecomesThePickup() {
        val (intent, list) = openFavorites()
        add(list, "Trabalho", "Avenida Paulista, 1578", -23.5614, -46.6559)

        // A tap on a favorite asks whether to use it. Confirming returns result 5 with type init,
        // which main receives through the request-4 intent.
        row(list, "Trabalho")!!.performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(5, shadowOf(list).resultCode)
        assertEquals("init", shadowOf(list).resultIntent.getStringExtra("type"))
        shadowOf(main).receiveResult(intent, 5, shadowOf(list).resultIntent)
        waitUntil { main.findViewById<TextView>(R.id.txtAddressStreet).text == "Avenida Paulista, 1578" }
        // A pickup taken from a favorite is marked with source F.
        assertEquals("F", app.initAddressModel.source)

        // A new list is built to delete the favorite, because the first list already finished with
        // its result; the row is awaited before it is deleted.
        delete(Robolectric.buildActivity(FavoritesActivity::class.java).setup().get().also { l ->
            waitUntil { row(l, "Trabalho") != null } }, "Trabalho")
    }

    @Test
    fun theListSaysSoWhenTheServerIsNotReached() {
        // The API is pointed at a local port with no server, so every call fails. It is reset in
        // finally so the failing API does not carry into other tests.
        RetrofitGenerator.baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi::class.java, "http://127.0.0.1:9/")
        try {
            val list = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
            // The status view appears once loading has failed.
            waitUntil { list.findViewById<View>(R.id.textStatus).isShown }
        } finally {
            RetrofitGenerator.baseInterfaceApi = null
        }
    }

    @Test
    fun aFavoriteIsDeletedOnlyAfterConfirming() {
        val list = openFavorites().second
        add(list, "Academia", "Rua da Cantareira, 306", -23.5417, -46.6293)

        row(list, "Academia")!!.findViewById<View>(R.id.btnRemoveFav).performClick()
        // Cancelling the dialog leaves the row and its address as they were.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Rua da Cantareira, 306", row(list, "Academia")!!.findViewById<TextView>(R.id.list_description).text)

        delete(list, "Academia")
        // The success toast is checked only after the row has gone.
        assertEquals(app.getString(R.string.delete_favorite_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFavoriteIsAddedAndEditedAndNeedsAnAddressAndANickname() {
        val list = openFavorites().second
        shadowOf(list).clickMenuItem(R.id.menu_add)
        val empty = Robolectric.buildActivity(AddFavoriteActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent).setup().get()
        // With no address only the address field is flagged. With an address but no nickname the
        // nickname field is flagged. Either way the form stays open.
        save(empty, "Casa")
        assertEquals(app.getString(R.string.field_required), empty.findViewById<EditText>(R.id.form_address).error)
        save(empty, "", "Praça da Sé, 100", -23.5503, -46.6340)
        assertEquals(app.getString(R.string.field_required), empty.findViewById<EditText>(R.id.form_nickname).error)
        assertFalse(empty.isFinishing)
        // the address screen's answer, with or without a number
        fun picked(address: String): List<String> {
            fun shown() = listOf(R.id.form_address, R.id.form_number).map { empty.findViewById<EditText>(it).text.toString() }
            val before = shown()
            empty.findViewById<View>(R.id.form_address).performClick()
            shadowOf(empty).receiveResult(shadowOf(empty).nextStartedActivityForResult.intent, 5,
                Intent().putExtra("completeAddress", address).putExtra("latitude", -23.54).putExtra("longitude", -46.64))
            waitUntil { shown() != before }
            return shown()
        }
        // The comma splits street from number, with or without a space. For example, a street
        // followed by ",15" gives the street and 15. With no comma the whole text is the street
        // and the number field is emptied.
        assertEquals(listOf("Rua Direita", "15"), picked("Rua Direita,15"))
        assertEquals(listOf("Largo do Arouche", ""), picked("Largo do Arouche"))

        add(list, "Casa", "Praça da Sé, 100", -23.5503, -46.6340)
        row(list, "Casa")!!.findViewById<View>(R.id.btnEditFav).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(AddFavoriteActivity::class.java, started.intent).setup().get()
        waitUntil { edit.findViewById<EditText>(R.id.form_nickname).text.toString() == "Casa" }
        // Editing shows the saved address split again into street and number, here the street and
        // 100.
        assertEquals("Praça da Sé", edit.findViewById<EditText>(R.id.form_address).text.toString())
        assertEquals("100", edit.findViewById<EditText>(R.id.form_number).text.toString())
        edit.findViewById<EditText>(R.id.form_number).setText("110")
        save(edit, "Casa nova")
        waitUntil { edit.isFinishing }
        shadowOf(list).receiveResult(started.intent, shadowOf(edit).resultCode, Intent())
        waitUntil { row(list, "Casa nova") != null }
        // The description rejoins street and number as "street, 110", and the old nickname's row
        // is gone, so the edit replaced the favorite rather than adding one.
        assertEquals("Praça da Sé, 110", row(list, "Casa nova")!!.findViewById<TextView>(R.id.list_description).text)
        assertEquals(null, row(list, "Casa"))

        delete(list, "Casa nova")
    }
}
